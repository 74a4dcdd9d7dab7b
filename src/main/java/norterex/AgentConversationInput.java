package norterex;

/**
 * Which conversation an agent tab opens.
 */
enum AgentConversationInput {
    NEW
}
