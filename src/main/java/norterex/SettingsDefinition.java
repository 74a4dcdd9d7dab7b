package norterex;

/**
 * Describes the settings an agent loads; passed on to the agent.
 */
interface SettingsDefinition {
}
