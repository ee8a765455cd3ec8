/*
 * Holds one decoded role-change record as kotlinx.serialization maps it from JSON: a timestamp,
 * two integer ids, the lists of roles before and after, and which set of roles changed. The
 * generated serializer for the outer class hands the strings under old_roles, new_roles and
 * role_type to the serializers of the nested enums, which turn them into typed constants. Because
 * changedAt is marked @Contextual, the serializer used for kotlin.time.Instant is looked up at run
 * time in the serializers module of the Json instance doing the work, not fixed at compile time.
 */
package eve.esi.models

import kotlin.time.Instant
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every constructor parameter is a non-null val with no default, so all six keys must be present
 * in the input. A missing key fails decoding with a MissingFieldException, and an explicit null
 * fails as well. As a data class, equality covers all six properties, and the lists are compared
 * element by element in order: newRoles of [Director, Trader] does not equal [Trader, Director].
 */
@Serializable
data class GetCorporationsCorporationIdRolesHistory200Ok (
    @Contextual
    @SerialName("changed_at") val changedAt: Instant,

    @SerialName("character_id") val characterId: Int,

    @SerialName("issuer_id") val issuerId: Int,

    @SerialName("new_roles") val newRoles: List<NewRoles>,

    @SerialName("old_roles") val oldRoles: List<OldRoles>,

    @SerialName("role_type") val roleType: RoleType
) {
    /**
     * Values: Account_Take_1,Account_Take_2,Account_Take_3,Account_Take_4,Account_Take_5,Account_Take_6,Account_Take_7,Accountant,Auditor,Brand_Manager,Communications_Officer,Config_Equipment,Config_Starbase_Equipment,Container_Take_1,Container_Take_2,Container_Take_3,Container_Take_4,Container_Take_5,Container_Take_6,Container_Take_7,Contract_Manager,Deliveries_Container_Take,Deliveries_Query,Deliveries_Take,Diplomat,Director,Factory_Manager,Fitting_Manager,Hangar_Query_1,Hangar_Query_2,Hangar_Query_3,Hangar_Query_4,Hangar_Query_5,Hangar_Query_6,Hangar_Query_7,Hangar_Take_1,Hangar_Take_2,Hangar_Take_3,Hangar_Take_4,Hangar_Take_5,Hangar_Take_6,Hangar_Take_7,Junior_Accountant,Personnel_Manager,Project_Manager,Rent_Factory_Facility,Rent_Office,Rent_Research_Facility,Security_Officer,Skill_Plan_Manager,Starbase_Defense_Operator,Starbase_Fuel_Technician,Station_Manager,Trader
     */
    @Serializable
    enum class NewRoles(val value: String) {
        @SerialName(value = "Account_Take_1") Account_Take_1("Account_Take_1"),
        @SerialName(value = "Account_Take_2") Account_Take_2("Account_Take_2"),
        @SerialName(value = "Account_Take_3") Account_Take_3("Account_Take_3"),
        @SerialName(value = "Account_Take_4") Account_Take_4("Account_Take_4"),
        @SerialName(value = "Account_Take_5") Account_Take_5("Account_Take_5"),
        @SerialName(value = "Account_Take_6") Account_Take_6("Account_Take_6"),
        @SerialName(value = "Account_Take_7") Account_Take_7("Account_Take_7"),
        /**
         * Constants are sorted by their strings, and ordinal follows this order. Account_Take_1 is
         * ordinal 0, Account_Take_7 is 6 and Accountant is 7, because '_' sorts before 'a'.
         * Inserting a constant shifts the ordinal of every constant after it.
         */
        @SerialName(value = "Accountant") Accountant("Accountant"),
        @SerialName(value = "Auditor") Auditor("Auditor"),
        @SerialName(value = "Brand_Manager") Brand_Manager("Brand_Manager"),
        @SerialName(value = "Communications_Officer") Communications_Officer("Communications_Officer"),
        @SerialName(value = "Config_Equipment") Config_Equipment("Config_Equipment"),
        @SerialName(value = "Config_Starbase_Equipment") Config_Starbase_Equipment("Config_Starbase_Equipment"),
        /**
         * Under default Json settings, matching is exact and case-sensitive. "container_take_1"
         * does not decode to Container_Take_1, and any string not listed here makes decoding of
         * the whole record fail, not just the one list element.
         */
        @SerialName(value = "Container_Take_1") Container_Take_1("Container_Take_1"),
        @SerialName(value = "Container_Take_2") Container_Take_2("Container_Take_2"),
        @SerialName(value = "Container_Take_3") Container_Take_3("Container_Take_3"),
        @SerialName(value = "Container_Take_4") Container_Take_4("Container_Take_4"),
        @SerialName(value = "Container_Take_5") Container_Take_5("Container_Take_5"),
        @SerialName(value = "Container_Take_6") Container_Take_6("Container_Take_6"),
        @SerialName(value = "Container_Take_7") Container_Take_7("Container_Take_7"),
        @SerialName(value = "Contract_Manager") Contract_Manager("Contract_Manager"),
        @SerialName(value = "Deliveries_Container_Take") Deliveries_Container_Take("Deliveries_Container_Take"),
        @SerialName(value = "Deliveries_Query") Deliveries_Query("Deliveries_Query"),
        @SerialName(value = "Deliveries_Take") Deliveries_Take("Deliveries_Take"),
        @SerialName(value = "Diplomat") Diplomat("Diplomat"),
        @SerialName(value = "Director") Director("Director"),
        @SerialName(value = "Factory_Manager") Factory_Manager("Factory_Manager"),
        @SerialName(value = "Fitting_Manager") Fitting_Manager("Fitting_Manager"),
        /**
         * Hangar_Query and Hangar_Take each have a separate constant for every digit from 1 to 7,
         * so a list may hold any mix of them. The digit exists only inside the name and the
         * string; no number is stored that arithmetic could use.
         */
        @SerialName(value = "Hangar_Query_1") Hangar_Query_1("Hangar_Query_1"),
        @SerialName(value = "Hangar_Query_2") Hangar_Query_2("Hangar_Query_2"),
        @SerialName(value = "Hangar_Query_3") Hangar_Query_3("Hangar_Query_3"),
        @SerialName(value = "Hangar_Query_4") Hangar_Query_4("Hangar_Query_4"),
        @SerialName(value = "Hangar_Query_5") Hangar_Query_5("Hangar_Query_5"),
        @SerialName(value = "Hangar_Query_6") Hangar_Query_6("Hangar_Query_6"),
        @SerialName(value = "Hangar_Query_7") Hangar_Query_7("Hangar_Query_7"),
        @SerialName(value = "Hangar_Take_1") Hangar_Take_1("Hangar_Take_1"),
        @SerialName(value = "Hangar_Take_2") Hangar_Take_2("Hangar_Take_2"),
        @SerialName(value = "Hangar_Take_3") Hangar_Take_3("Hangar_Take_3"),
        @SerialName(value = "Hangar_Take_4") Hangar_Take_4("Hangar_Take_4"),
        @SerialName(value = "Hangar_Take_5") Hangar_Take_5("Hangar_Take_5"),
        @SerialName(value = "Hangar_Take_6") Hangar_Take_6("Hangar_Take_6"),
        @SerialName(value = "Hangar_Take_7") Hangar_Take_7("Hangar_Take_7"),
        @SerialName(value = "Junior_Accountant") Junior_Accountant("Junior_Accountant"),
        @SerialName(value = "Personnel_Manager") Personnel_Manager("Personnel_Manager"),
        @SerialName(value = "Project_Manager") Project_Manager("Project_Manager"),
        @SerialName(value = "Rent_Factory_Facility") Rent_Factory_Facility("Rent_Factory_Facility"),
        @SerialName(value = "Rent_Office") Rent_Office("Rent_Office"),
        @SerialName(value = "Rent_Research_Facility") Rent_Research_Facility("Rent_Research_Facility"),
        @SerialName(value = "Security_Officer") Security_Officer("Security_Officer"),
        @SerialName(value = "Skill_Plan_Manager") Skill_Plan_Manager("Skill_Plan_Manager"),
        @SerialName(value = "Starbase_Defense_Operator") Starbase_Defense_Operator("Starbase_Defense_Operator"),
        @SerialName(value = "Starbase_Fuel_Technician") Starbase_Fuel_Technician("Starbase_Fuel_Technician"),
        @SerialName(value = "Station_Manager") Station_Manager("Station_Manager"),
        /**
         * Trader closes the list of 54 constants, so NewRoles.entries.size is 54 and Trader's
         * ordinal is 53. An empty new_roles array decodes to an empty list, not an error.
         */
        @SerialName(value = "Trader") Trader("Trader")
    }

    /**
     * Values: Account_Take_1,Account_Take_2,Account_Take_3,Account_Take_4,Account_Take_5,Account_Take_6,Account_Take_7,Accountant,Auditor,Brand_Manager,Communications_Officer,Config_Equipment,Config_Starbase_Equipment,Container_Take_1,Container_Take_2,Container_Take_3,Container_Take_4,Container_Take_5,Container_Take_6,Container_Take_7,Contract_Manager,Deliveries_Container_Take,Deliveries_Query,Deliveries_Take,Diplomat,Director,Factory_Manager,Fitting_Manager,Hangar_Query_1,Hangar_Query_2,Hangar_Query_3,Hangar_Query_4,Hangar_Query_5,Hangar_Query_6,Hangar_Query_7,Hangar_Take_1,Hangar_Take_2,Hangar_Take_3,Hangar_Take_4,Hangar_Take_5,Hangar_Take_6,Hangar_Take_7,Junior_Accountant,Personnel_Manager,Project_Manager,Rent_Factory_Facility,Rent_Office,Rent_Research_Facility,Security_Officer,Skill_Plan_Manager,Starbase_Defense_Operator,Starbase_Fuel_Technician,Station_Manager,Trader
     */
    @Serializable
    enum class OldRoles(val value: String) {
        /**
         * OldRoles repeats NewRoles constant for constant, but the two are distinct types, and
         * Kotlin will not compile a direct == between them. To compare the before and after lists,
         * map both to a common key such as value. For example, old ["Director"] against new
         * ["Director", "Trader"] gives {"Trader"} as the only string present in the new list and
         * absent from the old one.
         */
        @SerialName(value = "Account_Take_1") Account_Take_1("Account_Take_1"),
        @SerialName(value = "Account_Take_2") Account_Take_2("Account_Take_2"),
        @SerialName(value = "Account_Take_3") Account_Take_3("Account_Take_3"),
        @SerialName(value = "Account_Take_4") Account_Take_4("Account_Take_4"),
        @SerialName(value = "Account_Take_5") Account_Take_5("Account_Take_5"),
        @SerialName(value = "Account_Take_6") Account_Take_6("Account_Take_6"),
        @SerialName(value = "Account_Take_7") Account_Take_7("Account_Take_7"),
        @SerialName(value = "Accountant") Accountant("Accountant"),
        @SerialName(value = "Auditor") Auditor("Auditor"),
        @SerialName(value = "Brand_Manager") Brand_Manager("Brand_Manager"),
        @SerialName(value = "Communications_Officer") Communications_Officer("Communications_Officer"),
        @SerialName(value = "Config_Equipment") Config_Equipment("Config_Equipment"),
        @SerialName(value = "Config_Starbase_Equipment") Config_Starbase_Equipment("Config_Starbase_Equipment"),
        @SerialName(value = "Container_Take_1") Container_Take_1("Container_Take_1"),
        @SerialName(value = "Container_Take_2") Container_Take_2("Container_Take_2"),
        @SerialName(value = "Container_Take_3") Container_Take_3("Container_Take_3"),
        @SerialName(value = "Container_Take_4") Container_Take_4("Container_Take_4"),
        @SerialName(value = "Container_Take_5") Container_Take_5("Container_Take_5"),
        @SerialName(value = "Container_Take_6") Container_Take_6("Container_Take_6"),
        @SerialName(value = "Container_Take_7") Container_Take_7("Container_Take_7"),
        @SerialName(value = "Contract_Manager") Contract_Manager("Contract_Manager"),
        @SerialName(value = "Deliveries_Container_Take") Deliveries_Container_Take("Deliveries_Container_Take"),
        @SerialName(value = "Deliveries_Query") Deliveries_Query("Deliveries_Query"),
        @SerialName(value = "Deliveries_Take") Deliveries_Take("Deliveries_Take"),
        @SerialName(value = "Diplomat") Diplomat("Diplomat"),
        @SerialName(value = "Director") Director("Director"),
        @SerialName(value = "Factory_Manager") Factory_Manager("Factory_Manager"),
        @SerialName(value = "Fitting_Manager") Fitting_Manager("Fitting_Manager"),
        /**
         * For such value-based comparisons to stay one-to-one, any constant added, removed or
         * renamed here must be matched in NewRoles. Otherwise a string decodes in one list and
         * fails to decode in the other.
         */
        @SerialName(value = "Hangar_Query_1") Hangar_Query_1("Hangar_Query_1"),
        @SerialName(value = "Hangar_Query_2") Hangar_Query_2("Hangar_Query_2"),
        @SerialName(value = "Hangar_Query_3") Hangar_Query_3("Hangar_Query_3"),
        @SerialName(value = "Hangar_Query_4") Hangar_Query_4("Hangar_Query_4"),
        @SerialName(value = "Hangar_Query_5") Hangar_Query_5("Hangar_Query_5"),
        @SerialName(value = "Hangar_Query_6") Hangar_Query_6("Hangar_Query_6"),
        @SerialName(value = "Hangar_Query_7") Hangar_Query_7("Hangar_Query_7"),
        @SerialName(value = "Hangar_Take_1") Hangar_Take_1("Hangar_Take_1"),
        @SerialName(value = "Hangar_Take_2") Hangar_Take_2("Hangar_Take_2"),
        @SerialName(value = "Hangar_Take_3") Hangar_Take_3("Hangar_Take_3"),
        @SerialName(value = "Hangar_Take_4") Hangar_Take_4("Hangar_Take_4"),
        @SerialName(value = "Hangar_Take_5") Hangar_Take_5("Hangar_Take_5"),
        @SerialName(value = "Hangar_Take_6") Hangar_Take_6("Hangar_Take_6"),
        @SerialName(value = "Hangar_Take_7") Hangar_Take_7("Hangar_Take_7"),
        @SerialName(value = "Junior_Accountant") Junior_Accountant("Junior_Accountant"),
        @SerialName(value = "Personnel_Manager") Personnel_Manager("Personnel_Manager"),
        @SerialName(value = "Project_Manager") Project_Manager("Project_Manager"),
        @SerialName(value = "Rent_Factory_Facility") Rent_Factory_Facility("Rent_Factory_Facility"),
        @SerialName(value = "Rent_Office") Rent_Office("Rent_Office"),
        @SerialName(value = "Rent_Research_Facility") Rent_Research_Facility("Rent_Research_Facility"),
        @SerialName(value = "Security_Officer") Security_Officer("Security_Officer"),
        @SerialName(value = "Skill_Plan_Manager") Skill_Plan_Manager("Skill_Plan_Manager"),
        @SerialName(value = "Starbase_Defense_Operator") Starbase_Defense_Operator("Starbase_Defense_Operator"),
        @SerialName(value = "Starbase_Fuel_Technician") Starbase_Fuel_Technician("Starbase_Fuel_Technician"),
        @SerialName(value = "Station_Manager") Station_Manager("Station_Manager"),
        /**
         * This enum also has 54 constants in the same order, so a role has the same ordinal in
         * both enums: Director is ordinal 25 in each. That match holds only while the two lists
         * are kept in step.
         */
        @SerialName(value = "Trader") Trader("Trader")
    }

    /**
     * Values: grantable_roles,grantable_roles_at_base,grantable_roles_at_hq,grantable_roles_at_other,roles,roles_at_base,roles_at_hq,roles_at_other
     */
    @Serializable
    enum class RoleType(val value: String) {
        /**
         * Unlike the role enums, these constant names are lower case with underscores, exactly
         * matching their JSON strings. Decoding "role_type": "roles_at_hq" yields
         * RoleType.roles_at_hq, whose value is "roles_at_hq".
         */
        @SerialName(value = "grantable_roles") grantable_roles("grantable_roles"),
        @SerialName(value = "grantable_roles_at_base") grantable_roles_at_base("grantable_roles_at_base"),
        @SerialName(value = "grantable_roles_at_hq") grantable_roles_at_hq("grantable_roles_at_hq"),
        @SerialName(value = "grantable_roles_at_other") grantable_roles_at_other("grantable_roles_at_other"),
        /**
         * The eight constants form two groups of four sharing the suffixes none, _at_base, _at_hq
         * and _at_other, and one group carries the grantable_ prefix. Code that needs only the
         * suffix can strip that prefix from value, for example "grantable_roles_at_base" becomes
         * "roles_at_base".
         */
        @SerialName(value = "roles") roles("roles"),
        @SerialName(value = "roles_at_base") roles_at_base("roles_at_base"),
        @SerialName(value = "roles_at_hq") roles_at_hq("roles_at_hq"),
        /**
         * roles_at_other is last, with ordinal 7. Each record carries exactly one RoleType, unlike
         * the two role lists, and a string outside these eight makes decoding fail.
         */
        @SerialName(value = "roles_at_other") roles_at_other("roles_at_other")
    }

}
