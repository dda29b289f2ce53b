/*
 * Checks a proxy user and password against length and character rules. validate runs violatedRule
 * on each field and returns Valid with a new ProxyCredentials only when neither field fails,
 * otherwise Invalid with the violations.
 */
package com.drarano.db

/**
 * Validated proxy credentials. Instances are created through [validate].
 *
 * Both fields are excluded from [toString].
 */
class ProxyCredentials private constructor(
    val user: String,
    val pass: String,
) {
    override fun equals(other: Any?) = other is ProxyCredentials && other.user == user && other.pass == pass
    override fun hashCode() = user.hashCode() * 31 + pass.hashCode()
    override fun toString() = "ProxyCredentials(<redacted>)"

    enum class Field { USER, PASS }

    enum class Rule { LENGTH, CHARSET, COLON_IN_USER }

    data class Violation(val field: Field, val rule: Rule)

    sealed interface Verdict {
        data class Valid(val credentials: ProxyCredentials) : Verdict
        data class Invalid(val violations: List<Violation>) : Verdict
    }

    companion object {
        const val MIN_LENGTH = 1
        const val MAX_LENGTH = 64

        fun validate(user: String, pass: String): Verdict {
            // listOfNotNull drops fields that pass, so Invalid holds one or two entries, with USER
            // first.
            val violations = listOfNotNull(
                violatedRule(user, Field.USER)?.let { Violation(Field.USER, it) },
                violatedRule(pass, Field.PASS)?.let { Violation(Field.PASS, it) },
            )
            return if (violations.isEmpty()) Verdict.Valid(ProxyCredentials(user, pass))
            else Verdict.Invalid(violations)
        }

        fun violatedRule(value: String, field: Field): Rule? = when {
            // Only the first failing rule is reported, so a 70-character user containing ':'
            // yields LENGTH.
            value.length !in MIN_LENGTH..MAX_LENGTH -> Rule.LENGTH
            // Only printable ASCII without space is allowed; ':' is
            // additionally rejected in the user.
            value.any { char -> char.code !in 0x21..0x7E } -> Rule.CHARSET
            // This check runs only after the charset check, so ':' fails only the user; a password
            // may contain it.
            field == Field.USER && value.contains(':') -> Rule.COLON_IN_USER
            else -> null
        }
    }
}
