package com.drarano.dnsresolve

/**
 * Pure predicate over a lift.
 *
 * Input: the located endpoints and whether each of them is satisfied. Output: success or a
 * concrete failure list for the notification.
 */
object LiftPredicate {

    sealed interface Verdict {
        data object Success : Verdict
        data class Failure(
            val unresolvedMandatory: List<String>,
            val deadGroups: List<String>,
        ) : Verdict {
            /**
             * Empty lists are left out, so the detail text holds only the parts that failed.
             */
            val detail: String
                get() = buildList {
                    if (unresolvedMandatory.isNotEmpty())
                        add("обязательные эндпоинты не разрешились: ${unresolvedMandatory.joinToString()}")
                    if (deadGroups.isNotEmpty())
                        add("альтернативные группы не разрешились целиком: ${deadGroups.joinToString()}")
                }.joinToString("; ")
        }
    }

    /**
     * @param endpoints all located endpoints of the config.
     * @param satisfied whether a node counts as resolved.
     */
    fun evaluate(endpoints: List<LocatedEndpoint>, satisfied: (LocatedEndpoint) -> Boolean): Verdict {
        // Each unsatisfied mandatory endpoint is listed on its own, with its name, host and role.
        val unresolvedMandatory = endpoints
            .filter { it.role.isMandatory && !satisfied(it) }
            .map { "${it.nodeName} (${it.host}, роль ${it.role})" }

        // A group counts as dead only when none of its members is satisfied. Alternative members
        // without a group are ignored. Names are sorted so the output is stable.
        val deadGroups = endpoints
            .filter { it.role == EndpointRole.ALT_MEMBER && it.group != null }
            .groupBy { it.group!! }
            .filter { (_, members) -> members.none(satisfied) }
            .keys
            .sorted()

        return if (unresolvedMandatory.isEmpty() && deadGroups.isEmpty()) Verdict.Success
        else Verdict.Failure(unresolvedMandatory, deadGroups)
    }
}
