package com.drarano.dnsresolve

import com.drarano.parsing.HostForm

/**
 * Очередь имён по эшелонам и по группам «выбрать одно».
 *
 * Имена одной группы выбора требуют ровно одной успешной выдачи, поэтому из группы
 * идёт только представитель, а остальные ждут своей очереди (эшелон [StageEchelon.REST]).
 */
internal class NameQueue(endpoints: List<LocatedEndpoint>) {

    /** Одна единица разрешения. Изменяема только её эшелон — порядок и имя неизменны. */
    data class Pending(
        val name: String,
        var echelon: StageEchelon,
        val documentIndex: Int,
    )

    /** Все определившиеся имена, по одному каждому, в порядке появления в документе. */
    private val allNames = LinkedHashSet<String>()

    /**
     * One entry per distinct name; poll removes it, so an entry still here has not been handed
     * out.
     */
    private val pending = ArrayList<Pending>()

    /**
     * Имена каждой группы [LocatedEndpoint.group] в порядке FIFO.
     * Первое имя — представитель, остальные — замены выбывших.
     */
    private val groupMembers = LinkedHashMap<String, MutableList<String>>()

    /** Индекс текущего кандидата группы; равен размеру группы — группа закрыта. */
    private val groupCursor = HashMap<String, Int>()

    init {
        val firstOccurrence = HashMap<String, Int>()
        val mandatoryNames = HashSet<String>()

        endpoints.forEachIndexed { documentIndex, endpoint ->
            // Сырые IP не лезут в очередь на разрешение вообще.
            if (endpoint.isUserLiteral) return@forEachIndexed
            val name = HostForm.normalize(endpoint.host)
            if (name.isEmpty()) return@forEachIndexed

            // A name repeated in the document keeps its earliest index, which orders it within its
            // echelon.
            firstOccurrence.putIfAbsent(name, documentIndex)
            allNames += name
            if (endpoint.role.isMandatory) mandatoryNames += name

            val group = endpoint.group
            if (endpoint.role == EndpointRole.ALT_MEMBER && group != null) {
                // Repeats are kept, so a group list may hold the same name more than once.
                groupMembers.getOrPut(group) { ArrayList() } += name
            }
        }

        groupMembers.keys.forEach { groupCursor[it] = 0 }

        // Первое имя каждой группы — представитель.
        val representatives = groupMembers.values.mapNotNull { it.firstOrNull() }.toSet()

        allNames.forEach { name ->
            val echelon = when {
                // MANDATORY wins over REPRESENTATIVE, so a name that is both goes in the first
                // echelon.
                name in mandatoryNames -> StageEchelon.MANDATORY
                name in representatives -> StageEchelon.REPRESENTATIVE
                else -> StageEchelon.REST
            }
            pending += Pending(name, echelon, firstOccurrence.getValue(name))
        }
    }

    /** Все имена, для которых разрешение вообще планировалось. */
    fun allNames(): List<String> = allNames.toList()

    fun hasPending(): Boolean = pending.isNotEmpty()

    /**
     * Следующее имя к разрешению: сначала обязательные, далее представители,
     * в конце — остальные. Внутри эшелона — порядок документа.
     */
    fun poll(): Pending? {
        // Priority follows the declaration order of StageEchelon, so reordering the enum changes
        // poll order.
        val next = pending.minWithOrNull(
            compareBy({ it.echelon.ordinal }, { it.documentIndex }),
        ) ?: return null
        pending.remove(next)
        return next
    }

    /**
     * Сообщить исход разрешения имени.
     *
     * • Удачный исход закрывает группу, в которой имя было текущим кандидатом.
     * • При провале группа переходит к следующему участнику FIFO, и он поднимается
     *   в представители.
     */
    fun onFinished(name: String, resolvedOk: Boolean) {
        // A name may belong to several groups, and every group where it is the current candidate
        // is updated.
        for ((group, members) in groupMembers) {
            val cursor = groupCursor[group] ?: continue
            if (cursor >= members.size) continue
            // Results for members other than the current candidate leave the group unchanged.
            if (members[cursor] != name) continue

            if (resolvedOk) {
                // Группа закрыта: адрес нужен один на группу.
                groupCursor[group] = members.size
                continue
            }

            // Одно имя могло войти в группу несколько раз подряд: пропускаем все его повторы.
            var next = cursor + 1
            // For example, with members [a, a, b] and cursor 0, a fails, next becomes 2, and b is
            // the candidate.
            while (next < members.size && members[next] == name) next++
            groupCursor[group] = next

            // When next equals the size, every member has failed and the group stays closed with
            // no address.
            if (next < members.size) {
                // Поднять имя-замену в представители: из REST оно бы шло последним.
                val replacement = members[next]
                val entry = pending.firstOrNull { it.name == replacement }
                // A replacement already polled is absent from pending, and a mandatory one keeps
                // its higher echelon.
                if (entry != null && entry.echelon == StageEchelon.REST) {
                    entry.echelon = StageEchelon.REPRESENTATIVE
                }
            }
        }
    }
}
