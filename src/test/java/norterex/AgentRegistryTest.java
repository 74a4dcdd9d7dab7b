/*
 * Checks lookup in the default agent registry, key derivation, rejection of null arguments, and
 * the run entries registered for the offered agents.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AgentRegistryTest {

	@Test
	void findsAgentsAndRejectsNullArguments() {
		final DefaultAgentRegistry registry = DefaultAgentRegistry.createDefault();
		// Lookup trims and ignores case, so " CODEX " finds the same singleton; blank or unknown
		// keys give null.
		assertSame(CodexAgent.INSTANCE, registry.findAgent(" CODEX "));
		assertSame(ClaudeAgentType.INSTANCE, registry.findAgent("claude"));
		assertNull(registry.findAgent(" "));
		assertNull(registry.findAgent("gemini"));

		final AgentContext codex = CodexAgent.INSTANCE;
		assertEquals(AgentKey.of("ai.agentRunCodex"), DefaultAgentRegistry.keyOf(codex));

		final IllegalArgumentException missing = assertThrows(IllegalArgumentException.class, () -> registry.getAgentName(null));
		// The message names the zero-based index of the null argument: 0 for getAgentName and 2
		// for the third startRun argument.
		assertEquals("Argument 0 for @NotNull parameter must not be null", missing.getMessage());
		assertEquals("Argument 2 for @NotNull parameter must not be null", assertThrows(IllegalArgumentException.class,
			() -> registry.startRun(codex, new AgentRequest(Map.of()), null, registry.getConfig(codex))).getMessage());
	}

	@Test
	void registersRunEntriesOfTheOfferedAgentsOnly() {
		final List<AgentKey> commands = new ArrayList<>();
		final List<AgentKey> tools = new ArrayList<>();
		// The cast chooses which register overload runs, and each lambda records only the key.
		DefaultAgentRegistry.register((CommandRegistry)(key, label) -> commands.add(key));
		DefaultAgentRegistry.register((ToolRegistry)(key, label) -> tools.add(key));

		// Exactly these two keys are expected, in this order, so no other agent such as dummy may
		// register an entry.
		final List<AgentKey> expected = List.of(AgentKey.of("ai.agentRunCodex"), AgentKey.of("ai.agentRunClaude"));
		assertEquals(expected, commands);
		assertEquals(expected, tools);
	}
}
