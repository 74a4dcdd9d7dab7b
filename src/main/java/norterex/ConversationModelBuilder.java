/*
 * Turns a conversation's agent runs into the flat, ordered list of display rows held by an
 * AgentTranscript. buildItems walks each run and emits launch parameters, prompt, preparation,
 * output, tool use, activity, working and terminal rows, marking at most one row per run as its
 * outcome. buildAreas then picks a single focused row and decides each row's expansion, reusing
 * the expansion of rows with the same id from the previously shown model. Row ids are a per-run
 * "promptN:" prefix plus a section name, and several helpers recognise rows only by those id
 * shapes. Consecutive tool uses can be folded into one group row whose summary names the commands
 * run.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.IntProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ConversationModelBuilder {
    /**
     * These settings are read on every buildModel call, and their values are not cached here.
     */
    private static final IntProperty itemCountProp = new DefaultCountProp();
    private static final BooleanProperty aggregateToolUsesProp = new DefaultFlagProp();
    /**
     * Caps how many tool-use summaries a group row lists; summarizeGroup reads it each time a
     * group of two or more is summarised.
     */
    private static final IntProperty visibleToolUseLimitProp = new DefaultLimitProp();
    /**
     * Three forms of a bash -c or -lc wrapper, optionally as /bin/bash: a double-quoted, a
     * single-quoted and an unquoted script. A pattern must match the whole input and captures the
     * inner script as "command"; DOTALL lets scripts span lines. Example: bash -lc "ls -la" yields
     * ls -la, with no unescaping of the inner text.
     */
    private static final List<Pattern> bashWrapperPatterns = List.of(
            Pattern.compile("^(?:/bin/)?bash\\s+-(?:l)?c\\s+\"(?<command>.*)\"$", Pattern.DOTALL),
            Pattern.compile("^(?:/bin/)?bash\\s+-(?:l)?c\\s+'(?<command>.*)'$", Pattern.DOTALL),
            Pattern.compile("^(?:/bin/)?bash\\s+-(?:l)?c\\s+(?<command>[^\"'].*)$", Pattern.DOTALL)
    );
    /**
     * One shell word after optional leading whitespace: a run of double-quoted strings,
     * single-quoted strings and characters other than whitespace, quotes and ; & | ( ) < >.
     * Matching cannot cross such an operator.
     */
    private static final Pattern shellWordPattern = Pattern.compile("\\s*((?:\"[^\"]*\"|'[^']*'|[^\\s\"';&|()<>])+)");
    /**
     * A leading NAME=value word, which bashCommandName skips before taking the program name.
     */
    private static final Pattern envAssignmentPattern = Pattern.compile("[a-zA-Z_][a-zA-Z_0-9]*=.*", Pattern.DOTALL);
    /**
     * git options whose value is the following word, so bashCommandName skips that word too when
     * looking for the subcommand.
     */
    private static final Set<String> gitGlobalOptions = Set.of(
            "-C", "-c", "--git-dir", "--work-tree", "--namespace", "--config-env",
            "--super-prefix", "--attr-source");

    /**
     * Takes the row limit and the grouping flag from the properties and delegates to
     * buildModelWith.
     */
    static @NotNull AgentTranscript buildModel(@NotNull Conversation conversation, @Nullable AgentTranscript previous) {
        return buildModelWith(conversation, previous, itemCountProp.getValue(),
                aggregateToolUsesProp.getValue());
    }

    /**
     * Builds the display model of the conversation.
     * @param conversation the current conversation
     * @param previous the previously displayed model whose area expansion state should be preserved
     * @param maxItemRows the maximum line count of an in-progress focused item that still starts expanded; zero or less means no limit
     * @param aggregateToolUses whether consecutive tool uses are grouped into one item
     * @return the display model
     */
    static @NotNull AgentTranscript buildModelWith(@NotNull Conversation conversation, @Nullable AgentTranscript previous,
            int maxItemRows, boolean aggregateToolUses) {
        long startedAt = Timing.start();
        ConversationData session = conversation.session();
        // Items are built first without focus or view expansion, and buildAreas applies both.
        // nonNegative turns any negative limit into zero, which startsExpanded treats as no limit.
        AgentTranscript model = buildAreas(buildItems(conversation, aggregateToolUses),
                expansionByRowId(previous), nonNegative(maxItemRows));
        // Logs the elapsed time since startedAt with the run count and the row counts of the
        // previous and the new model.
        Timing.log(startedAt, "display-model.build",
                "conversationId=" + session.id()
                        + " runs=" + session.runs().size()
                        + " previousAreas=" + (previous != null ? previous.rows().size() : 0)
                        + " resultAreas=" + model.rows().size()
                        + " aggregateToolUses=" + aggregateToolUses);
        return model;
    }

    static boolean isWorking(@NotNull ConversationRow row) {
        return isWorkingId(row.id());
    }

    static boolean isHidden(@NotNull ConversationRow row) {
        return isHiddenId(row.id());
    }

    /**
     * Ids of the placeholder rows for older runs and for omitted intermediate output, with or
     * without a prefix, e.g. "skipped-runs" or "prompt2:omitted-output".
     */
    static boolean isHiddenId(@NotNull String id) {
        return endsWithSection(id, "skipped-runs")
                || endsWithSection(id, "omitted-output");
    }

    static boolean isOutcomeItem(@NotNull ConversationRow row) {
        return row.role() == RowRole.OUTCOME;
    }

    /**
     * Trims, drops a leading "LAUNCHER: " tag and cuts to maxLength including a three-character
     * "..." ending. Example with maxLength 8: "  LAUNCHER: hello world " becomes "hello world", 11
     * characters, so it is cut to "hello" plus "...". null gives "".
     */
    static @NotNull String summarizeLine(@Nullable String line, int maxLength) {
        if (line == null) {
            return "";
        }
        String summary = line.trim();
        if (summary.startsWith("LAUNCHER: ")) {
            summary = summary.substring("LAUNCHER: ".length());
        }
        if (summary.length() > maxLength) {
            summary = summary.substring(0, maxLength - 3) + "...";
        }
        return summary;
    }

    /**
     * Uses the first non-blank line, or "" if every line is blank. The line is shortened before
     * rendering so markdown is rendered on at most maxLength characters, and the rendered text is
     * shortened again because rendering can change its length.
     */
    static @NotNull String summarizeFirstLine(@NotNull String text, int maxLength) {
        String rawFirstLine = text.lines()
                .filter(line -> !line.isBlank())
                .findFirst()
                .orElse("");
        String prep = summarizeLine(rawFirstLine, maxLength);
        String render = MarkdownRenderer.render(prep);
        return summarizeLine(render, maxLength);
    }

    /**
     * Matches "working" or any "<prefix>:working" id, the row buildWorkingItem adds while a run is
     * running.
     */
    static boolean isWorkingId(@NotNull String id) {
        return endsWithSection(id, "working");
    }

    private static int nonNegative(int value) {
        return Math.max(0, value);
    }

    /**
     * Maps each previous row id to its expansion so an expand or collapse choice survives a
     * rebuild. A null model yields an empty map, and every row then falls back to its computed
     * expansion.
     */
    private static @NotNull Map<String, Expansion> expansionByRowId(@Nullable AgentTranscript model) {
        LinkedHashMap<String, Expansion> result = new LinkedHashMap<>();
        if (model == null) {
            return result;
        }
        for (ConversationRow area : model.rows()) {
            result.put(area.id(), area.expansion());
        }
        return result;
    }

    private static @NotNull AgentTranscript buildAreas(@NotNull List<ConversationRow> items,
            @NotNull Map<String, Expansion> previousExpansion, int maxItemRows) {
        // Returns early for no items; findPromptIndex reads the last item and cannot run on an
        // empty list.
        if (items.isEmpty()) {
            return new AgentTranscript(List.of(), maxItemRows);
        }
        int focusIndex = findFocusIndex(items);
        ArrayList<ConversationRow> result = new ArrayList<>(items.size());
        for (int index = 0; index < items.size(); index++) {
            ConversationRow item = items.get(index);
            boolean focused = index == focusIndex;
            // A previous expansion for the same id always wins over the computed one, while
            // startsExpanded is recomputed every time regardless of history.
            Expansion expansion = previousExpansion.getOrDefault(item.id(), resolveExpansion(item, focused));
            result.add(item.withExpansion(expansion, startsExpanded(item, focused, maxItemRows)));
        }
        return new AgentTranscript(result, maxItemRows);
    }

    /**
     * Prefers the outcome row of the last run. Without one, trailing "working" rows are stepped
     * over; if the row reached is a tool or bash row, no row is focused (-1), otherwise that row
     * is. Index 0 is never stepped past, even when it is a working row.
     */
    private static int findFocusIndex(@NotNull List<ConversationRow> items) {
        int promptIndex = findPromptIndex(items);
        if (promptIndex >= 0) {
            return promptIndex;
        }
        // Skip trailing "working" rows; a trailing tool use gets no focus
        int index = items.size() - 1;
        while (index > 0 && isWorking(items.get(index))) {
            index--;
        }
        if (isToolOrBash(items.get(index))) {
            return -1;
        }
        return index;
    }

    /**
     * Searches from the end for the last row of kind primary, then of kind fallback, then for the
     * last raw output row; a null kind skips its step. Returns -1 when nothing matches.
     */
    private static int findIndexByType(@NotNull List<ConversationRow> items, @Nullable ItemKind primary, @Nullable ItemKind fallback) {
        if (primary != null) {
            int index = findLastMatching(items, item -> item.kind() == primary);
            if (index >= 0) {
                return index;
            }
        }
        if (fallback != null) {
            int index = findLastMatching(items, item -> item.kind() == fallback);
            if (index >= 0) {
                return index;
            }
        }
        return findLastMatching(items, ConversationModelBuilder::isRawOutputItem);
    }

    private static int findLastMatching(@NotNull List<ConversationRow> items, @NotNull Predicate<ConversationRow> predicate) {
        for (int index = items.size() - 1; index >= 0; index--) {
            if (predicate.test(items.get(index))) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Keeps an item's own expansion unless it is COLLAPSED, in which case a focused item becomes
     * AUTO. Example: a collapsed stderr row stays collapsed unless it is the focused row.
     */
    private static @NotNull Expansion resolveExpansion(@NotNull ConversationRow item, boolean focused) {
        if (item.expansion() != Expansion.COLLAPSED) {
            return item.expansion();
        }
        return focused ? Expansion.AUTO : Expansion.COLLAPSED;
    }

    /**
     * Only the focused row may start expanded. A focused row that is not in progress always does;
     * an in-progress one does only when maxItemRows is 0 or its lineCount fits. Example: with a
     * limit of 20, an in-progress row of 35 lines starts collapsed and one of 12 lines starts
     * expanded.
     */
    private static boolean startsExpanded(@NotNull ConversationRow item, boolean focused, int maxItemRows) {
        if (!focused) {
            return false;
        }
        if (item.status() != EntryStatus.IN_PROGRESS) {
            return true;
        }
        return maxItemRows <= 0 || item.lineCount() <= maxItemRows;
    }

    /**
     * The skipped-runs placeholder, when present, comes first, then each run's rows in run order.
     * Runs after the first get a "promptN:" id prefix, while the first run's ids have none.
     */
    private static @NotNull List<ConversationRow> buildItems(@NotNull Conversation conversation, boolean aggregateToolUses) {
        List<ConversationRow> result = new ArrayList<>();
        if (conversation.session().hasSkippedRuns()) result.add(buildSkippedRunsRow());
        for (AgentRun run : conversation.session().runs()) {
            String label = promptLabelIfRepeated(run.index());
            result.addAll(buildRunItems(conversation.session().id(), run, label, aggregateToolUses,
                    conversation.backend(), conversation.branch()));
        }
        return result;
    }

    private static @NotNull List<ConversationRow> buildRunItems(@NotNull String conversationId, @NotNull AgentRun run,
            @NotNull String promptLabel, boolean aggregateToolUses, @NotNull AgentLabelSource backend, @Nullable String currentBranch) {
        List<ConversationRow> result = new ArrayList<>();
        // Launch parameters are shown only for runs that have a preparation section.
        if (findSection(run, SectionKind.PREPARATION) != null) {
            addLaunchItems(result, run, promptLabel, backend, currentBranch);
        }
        addPromptItem(result, run, promptLabel);
        result.addAll(collectRunItems(conversationId, run, promptLabel, aggregateToolUses));
        // Row order within a run is launch parameters, prompt, then the section rows from
        // collectRunItems; applyOutcome then marks at most one of them as the outcome.
        return applyOutcome(result, run.outcome());
    }

    /**
     * Takes the prompt prefix of the last row as the last run's key and returns the last OUTCOME
     * row with the same key, or -1. Example: if the last id is "prompt3:working", only rows whose
     * ids start with "prompt3:" qualify; with unprefixed ids the key is "" and any unprefixed
     * OUTCOME row qualifies.
     */
    private static int findPromptIndex(@NotNull List<ConversationRow> items) {
        String promptKey = promptKey(items.getLast().id());
        for (int index = items.size() - 1; index >= 0; index--) {
            ConversationRow item = items.get(index);
            if (item.role() == RowRole.OUTCOME && promptKey(item.id()).equals(promptKey)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * When an outcome row is found, every row of the run is rewritten with a role: OUTCOME for
     * that row, DEFAULT for all others. Otherwise the list is returned as it is, with roles
     * untouched.
     */
    private static @NotNull List<ConversationRow> applyOutcome(@NotNull List<ConversationRow> items, @NotNull RunOutcome outcome) {
        int outcomeIndex = findOutcomeIndex(items, outcome);
        if (outcomeIndex < 0) {
            return items;
        }
        ArrayList<ConversationRow> result = new ArrayList<>(items.size());
        for (int index = 0; index < items.size(); index++) {
            ConversationRow item = items.get(index);
            result.add(item.withRole(index == outcomeIndex ? RowRole.OUTCOME : RowRole.DEFAULT));
        }
        return result;
    }

    /**
     * RUNNING runs get no outcome row. COMPLETED prefers the last assistant output, then the
     * terminal row, then raw output. FAILED and CANCELLED use the terminal row, then raw output.
     */
    private static int findOutcomeIndex(@NotNull List<ConversationRow> items, @NotNull RunOutcome outcome) {
        return switch (outcome) {
            case RUNNING -> -1;
            case COMPLETED -> findIndexByType(items, ItemKind.ASSISTANT_OUTPUT, ItemKind.TERMINAL);
            case FAILED, CANCELLED -> findIndexByType(items, ItemKind.TERMINAL, null);
        };
    }

    /**
     * True for the bare section name or one after a colon, e.g. "working" and "prompt2:working",
     * but not "reworking".
     */
    private static boolean endsWithSection(@NotNull String id, @NotNull String section) {
        return id.equals(section) || id.endsWith(":" + section);
    }

    // Returns the "promptN:" prefix of an id, or "" if the id has none
    private static @NotNull String promptKey(@NotNull String id) {
        // colon <= 0 also rejects ids that start with a colon. Example: "prompt12:tool:a" gives
        // "prompt12:", while "prompt:x", "promptA:x" and "assistant:x" all give "".
        int colon = id.indexOf(":");
        if (colon <= 0) {
            return "";
        }
        String prefix = id.substring(0, colon);
        if (!prefix.startsWith("prompt")) {
            return "";
        }
        String suffix = prefix.substring("prompt".length());
        if (suffix.isEmpty() || !suffix.chars().allMatch(Character::isDigit)) {
            return "";
        }
        return prefix + ":";
    }

    private static void addLaunchItems(@NotNull List<ConversationRow> result, @NotNull AgentRun run,
            @NotNull String promptLabel, @NotNull AgentLabelSource backend, @Nullable String currentBranch) {
        // The parameters row is null when there is nothing to show, and then no row is added.
        ConversationRow parameters = buildLaunchParametersRow(run, promptLabel, backend, currentBranch);
        if (parameters != null) {
            result.add(parameters);
        }
    }

    private static void addPromptItem(@NotNull List<ConversationRow> result, @NotNull AgentRun run,
            @NotNull String promptLabel) {
        ConversationRow prompt = buildPromptRow(run, promptLabel);
        if (prompt != null) {
            result.add(prompt);
        }
    }

    /**
     * Builds the run's section rows in section order. activitySourceItems merges sections with the
     * same item id into the first row made for it. toolUseGroups sends every update of a tool use
     * back to the group it first joined. currentToolUseGroup is the group that new tool uses join
     * until another shown section ends it, and streamingStderr merges consecutive stderr sections.
     * Groups are finished only after the loop because later sections can still add to them.
     */
    private static @NotNull List<ConversationRow> collectRunItems(@NotNull String conversationId, @NotNull AgentRun run,
            @NotNull String promptLabel, boolean aggregateToolUses) {
        ArrayList<DisplayItem> result = new ArrayList<>();
        LinkedHashMap<String, DisplayItem> activitySourceItems = new LinkedHashMap<>();
        LinkedHashMap<String, ToolUseGroup> toolUseGroups = new LinkedHashMap<>();
        List<ToolUseGroup> pendingToolUseGroups = new ArrayList<>();
        ToolUseGroup currentToolUseGroup = null;
        DisplayItem streamingStderr = null;
        RunSection launcher = findSection(run, SectionKind.PREPARATION);
        DisplayItem launcherItem = null;
        // The preparation row comes ahead of the omitted-output placeholder and all section rows,
        // and its status is settled after the loop.
        if (launcher != null) {
            launcherItem = buildPreparationItem(run, launcher, promptLabel);
            result.add(launcherItem);
        }
        if (run.hasOmittedOutput()) {
            result.add(buildOmittedOutputItem(promptLabel));
        }
        // Tracks whether anything beyond preparation has been shown; the omitted-output
        // placeholder counts.
        boolean hasOutputItem = run.hasOmittedOutput();
        for (RunSection section : run.sections()) {
            if (section.kind() == SectionKind.RAW_OUTPUT) {
                // Raw output ends both the current tool group and any stderr merging, so the next
                // tool use starts a new group.
                currentToolUseGroup = null;
                streamingStderr = null;
                String rawOutputId = appendIdSuffix(promptLabel, "raw-output:" + section.sequence());
                result.add(buildOutputItem(rawOutputId, ItemKind.OTHER, "Raw Output", sectionText(section), Expansion.COLLAPSED));
                hasOutputItem = true;
                continue;
            }
            if (section.kind() == SectionKind.STREAM_OUTPUT) {
                currentToolUseGroup = null;
                StreamPayload stream = (StreamPayload) section.payload();
                String text = sectionText(section);
                // Consecutive stderr sections fold into one row. Each stdout section gets its own
                // expanded row and ends stderr merging.
                if ("stderr".equals(stream.name())) {
                    streamingStderr = appendStderr(result, streamingStderr,
                            streamItemId(section.sequence(), stream.name(), promptLabel), text, run.outcome().isRunning());
                } else {
                    streamingStderr = null;
                    result.add(buildOutputItem(streamItemId(section.sequence(), stream.name(), promptLabel),
                            ItemKind.OTHER, "Standard Output", text, Expansion.EXPANDED));
                }
                hasOutputItem = true;
                continue;
            }
            // Only item sections are shown here; other sections have rows of their own
            if (section.kind() != SectionKind.MODEL_OUTPUT && section.kind() != SectionKind.STEERING
                    && section.kind() != SectionKind.TOOL_CALL && section.kind() != SectionKind.ACTIVITY) {
                // Skipped sections reset neither currentToolUseGroup nor streamingStderr, so tool
                // uses on either side of one still share a group.
                continue;
            }
            streamingStderr = null;
            TranscriptItem item = toTranscriptItem(section);
            // Sub-agent tool uses, and all tool uses when aggregation is off, take the else branch
            // as rows of their own.
            if (aggregateToolUses && item.payload() instanceof ToolUse toolUse && toolUse.kind() != ToolKind.SUB_AGENT) {
                ToolUseGroup group = toolUseGroups.get(toolUse.id());
                // A tool use seen before stays in its original group. A new one joins the current
                // group, which is created on demand with an in-progress placeholder row that
                // carries the id of its first tool use.
                if (group == null) {
                    if (currentToolUseGroup == null) {
                        DisplayItem groupItem = new DisplayItem(itemIdFor(item, promptLabel), ItemKind.TOOL_USE, "", EntryStatus.IN_PROGRESS);
                        currentToolUseGroup = new ToolUseGroup(groupItem);
                        pendingToolUseGroups.add(currentToolUseGroup);
                        result.add(groupItem);
                    }
                    group = currentToolUseGroup;
                    toolUseGroups.put(toolUse.id(), group);
                }
                // Putting by id replaces the earlier state of a repeated tool use, so the group
                // keeps the latest state of each. A group is never empty once created.
                group.toolUses.put(toolUse.id(), toolUse);
                group.earlierHidden |= section.earlierItemsHidden();
            } else {
                currentToolUseGroup = null;
                // The row is added to result only when its id first appears, so it keeps that
                // position while applyItem updates it from each later section with the same id.
                DisplayItem displayItem = activitySourceItems.computeIfAbsent(itemIdFor(item, promptLabel), ignored -> {
                    DisplayItem created = buildItem(item, promptLabel);
                    result.add(created);
                    return created;
                });
                applyItem(displayItem, item);
                if (section.earlierItemsHidden()) {
                    displayItem.addNote("Earlier tool calls hidden");
                }
            }
            hasOutputItem = true;
        }
        // Each group's kind, title, status, summary and detail are computed here from all the tool
        // uses it has collected.
        for (ToolUseGroup group : pendingToolUseGroups) {
            applyToolGroup(group.item, group.toolUses.values(), group.earlierHidden);
        }
        if (launcherItem != null) {
            // The preparation row is in progress only while the run is running and nothing else
            // has been shown yet.
            launcherItem.status = !hasOutputItem && run.outcome().isRunning()
                    ? EntryStatus.IN_PROGRESS
                    : EntryStatus.COMPLETED;
        }
        if (run.outcome().isRunning()) {
            result.add(buildWorkingItem(promptLabel, run.startedAt()));
        }
        // A terminal row needs a finished outcome and a terminal section; buildTerminalItem relies
        // on the outcome not being RUNNING.
        if (run.outcome().isFinished() && findSection(run, SectionKind.TERMINAL) != null) {
            result.add(buildTerminalItem(conversationId, run, promptLabel));
        }
        // Each DisplayItem becomes a ConversationRow only now, after every update has been
        // applied.
        return result.stream()
                .map(DisplayItem::build)
                .toList();
    }

    /**
     * Starts a stderr row when none is open, expanded while the run streams and collapsed
     * otherwise, or adds the text as a new line of the open row. The caller keeps the returned row
     * as streamingStderr.
     */
    private static @NotNull DisplayItem appendStderr(@NotNull List<DisplayItem> result,
            @Nullable DisplayItem currentItem, @NotNull String id, @NotNull String text, boolean streaming) {
        if (currentItem == null) {
            currentItem = buildOutputItem(id, ItemKind.STDERR, "Standard Error", text,
                    streaming ? Expansion.EXPANDED : Expansion.COLLAPSED);
            result.add(currentItem);
        } else {
            currentItem.addLine(text);
        }
        return currentItem;
    }

    /**
     * Lists the repository and the formatted command, then the preparation lines between optional
     * markers for hidden earlier and later output.
     */
    private static @NotNull DisplayItem buildPreparationItem(@NotNull AgentRun run, @NotNull RunSection launcher,
            @NotNull String promptLabel) {
        DisplayItem item = new DisplayItem(appendIdSuffix(promptLabel, "launcher"), ItemKind.LAUNCHER,
                "Preparation", EntryStatus.COMPLETED);
        item.addLine("Repository: " + run.workingTree());
        item.addLine("$ " + CommandLine.format(run.command()));
        if (launcher.contextBoundary() == ContextBoundary.EARLIER) {
            item.addLine("Earlier preparation output hidden");
        }
        for (OutputLine line : launcher.lines()) {
            item.addLine(line.text());
        }
        if (launcher.contextBoundary() == ContextBoundary.LATER) {
            item.addLine("Further preparation output hidden");
        }
        return item;
    }

    /**
     * The id ends in "working" so isWorkingId and findFocusIndex recognise it; the row stays in
     * progress and keeps the run's start time.
     */
    private static @NotNull DisplayItem buildWorkingItem(@NotNull String promptLabel, long startedAt) {
        DisplayItem item = new DisplayItem(appendIdSuffix(promptLabel, "working"), ItemKind.OTHER,
                "Working", EntryStatus.IN_PROGRESS);
        item.startedAt = startedAt;
        return item;
    }

    private static @NotNull ConversationRow buildSkippedRunsRow() {
        return new ConversationRow("skipped-runs", ItemKind.OTHER, "Older runs hidden", "",
                EntryStatus.COMPLETED, Expansion.COLLAPSED, false);
    }

    private static @NotNull DisplayItem buildOmittedOutputItem(@NotNull String promptLabel) {
        return new DisplayItem(appendIdSuffix(promptLabel, "omitted-output"), ItemKind.OTHER,
                "Intermediate activity hidden", EntryStatus.COMPLETED);
    }

    /**
     * Model and effort each come from the command first and the launch spec default second.
     * Returns null when neither is known and there is no local session area and no branch. The
     * effort line takes its label from backend for the run's backend kind, and an unknown model or
     * effort prints as "default".
     */
    private static @Nullable ConversationRow buildLaunchParametersRow(@NotNull AgentRun run, @NotNull String promptLabel, @NotNull AgentLabelSource backend, @Nullable String currentBranch) {
        String model = firstNonBlank(run.launchSpec().modelFor(run.command()), run.launchSpec().defaultModel());
        String effort = firstNonBlank(run.launchSpec().effortFor(run.command()), run.launchSpec().defaultEffort());
        if (model == null && effort == null && run.localSessionArea() == null && currentBranch == null) {
            return null;
        }
        DisplayItem item = new DisplayItem(appendIdSuffix(promptLabel, "launch-parameters"), ItemKind.LAUNCH_PARAMETERS,
                "Launch Parameters", EntryStatus.COMPLETED);
        if (model != null || effort != null) {
            item.addLine("Model: " + orDefault(model));
            item.addLine(backend.getLabel(run.backendKind()) + ": " + orDefault(effort));
        }
        if (currentBranch != null) {
            item.addLine("Branch: " + currentBranch);
        }
        item.addLine("Working Tree: " + run.workingTree());
        if (run.localSessionArea() != null) {
            item.addLine("Local Session Area: " + run.localSessionArea());
        }
        item.addLine("$ " + CommandLine.format(run.command()));
        return item.build();
    }

    /**
     * Null when there is no prompt section or it has no lines.
     */
    private static @Nullable ConversationRow buildPromptRow(@NotNull AgentRun run, @NotNull String promptLabel) {
        RunSection prompt = findSection(run, SectionKind.PROMPT);
        if (prompt == null || prompt.lines().isEmpty()) {
            return null;
        }
        DisplayItem item = new DisplayItem(appendIdSuffix(promptLabel, "prompt"), ItemKind.PROMPT,
                "Prompt", EntryStatus.COMPLETED);
        item.setDetail(sectionText(prompt));
        return item.build();
    }

    private static @Nullable RunSection findSection(@NotNull AgentRun run, @NotNull SectionKind kind) {
        return run.sections().stream()
                .filter(section -> section.kind() == kind)
                .findFirst()
                .orElse(null);
    }

    /**
     * Wraps a section payload as a TranscriptItem with the section's sequence. Assistant text is
     * always complete, while tool calls and activities still in progress become UPDATED. Any other
     * payload throws IllegalArgumentException.
     */
    private static @NotNull TranscriptItem toTranscriptItem(@NotNull RunSection section) {
        return switch (section.payload()) {
            case AssistantText assistantText -> new TranscriptItem(section.sequence(), ItemStatus.COMPLETED,
                    new AssistantOutput(assistantText.id(), sectionText(section)));
            case ToolCallPayload toolCall -> new TranscriptItem(
                    section.sequence(),
                    toItemStatus(toolCall.status()),
                    new ToolUse(
                            toolCall.id(),
                            toolCall.kind(),
                            toolCall.name(),
                            toolCall.input(),
                            sectionText(section),
                            toolCall.exitCode(),
                            toolCall.status(),
                            toolCall.error()
                    )
            );
            case ActivityPayload activity -> new TranscriptItem(section.sequence(), toItemStatus(activity.status()),
                    new ActivityItem(activity.sourceId(), activity.kind(), activity.label(), activity.status(), sectionText(section)));
            default -> throw new IllegalArgumentException("Section does not represent an item: " + section.kind());
        };
    }

    private static @NotNull ItemStatus toItemStatus(@NotNull SourceStatus status) {
        return status == SourceStatus.IN_PROGRESS ? ItemStatus.UPDATED : ItemStatus.COMPLETED;
    }

    /**
     * Joins the section lines and marks trimmed context. Example: an EARLIER section with text T
     * gives "Older output hidden", a line break and T. An EARLIER section with no text gives only
     * the marker.
     */
    private static @NotNull String sectionText(@NotNull RunSection section) {
        String text = TextUtils.join(section.lines().stream()
                .map(OutputLine::text)
                .toList());
        return switch (section.contextBoundary()) {
            case NONE -> text;
            case EARLIER -> "Older output hidden" + (!text.isEmpty() ? "\n" + text : "");
            case LATER -> (!text.isEmpty() ? text + "\n" : "") + "Further output hidden";
        };
    }

    /**
     * Creates the row the first time an item id is seen, with its initial kind, title and status;
     * applyItem fills in the content.
     */
    private static @NotNull DisplayItem buildItem(@NotNull TranscriptItem item, @NotNull String promptLabel) {
        return switch (item.payload()) {
            case AssistantOutput ignored -> new DisplayItem(itemIdFor(item, promptLabel), ItemKind.ASSISTANT_OUTPUT,
                    "Output", EntryStatus.COMPLETED);
            case ToolUse toolUse -> buildToolItem(itemIdFor(item, promptLabel), toolUse);
            case ActivityItem activity -> new DisplayItem(itemIdFor(item, promptLabel), toItemKind(activity.kind()),
                    activity.label(), toEntryStatus(activity.status()));
        };
    }

    private static @NotNull DisplayItem buildToolItem(@NotNull String id, @NotNull ToolUse toolUse) {
        ToolUseSummary summary = summarizeToolUse(toolUse);
        DisplayItem item = new DisplayItem(id, summary.kind(), summary.title(), toEntryStatus(toolUse.status()));
        item.summary = summary.summary();
        return item;
    }

    /**
     * Overwrites kind, title, status and content with this section's values, so the latest section
     * for an id decides what the row shows.
     */
    private static void applyItem(@NotNull DisplayItem target, @NotNull TranscriptItem item) {
        switch (item.payload()) {
            case AssistantOutput output -> {
                target.title = "Output";
                target.status = EntryStatus.COMPLETED;
                target.setBody(output.text());
            }
            case ToolUse toolUse -> {
                ToolUseSummary summary = summarizeToolUse(toolUse);
                target.kind = summary.kind();
                target.title = summary.title();
                target.status = toEntryStatus(toolUse.status());
                target.summary = summary.summary();
                target.setDetail(toolUseText(toolUse, summary));
            }
            case ActivityItem activity -> {
                target.kind = toItemKind(activity.kind());
                target.title = activity.label();
                target.status = toEntryStatus(activity.status());
                target.setDetail(activityText(activity));
            }
        }
    }

    /**
     * Sets the group row from all its tool uses: the combined summary, the status of the last tool
     * use and the details of every tool use.
     */
    private static void applyToolGroup(@NotNull DisplayItem target, @NotNull Collection<ToolUse> toolUses, boolean earlierHidden) {
        ToolUseSummary summary = summarizeGroup(toolUses);
        target.kind = summary.kind();
        target.title = summary.title();
        target.status = groupStatus(toolUses);
        target.summary = summary.summary();
        target.setDetail(groupText(toolUses, earlierHidden));
    }

    /**
     * Walks to the final element; the groups that reach here always hold at least one tool use.
     */
    private static @NotNull ToolUse lastToolUse(@NotNull Collection<ToolUse> toolUses) {
        ToolUse last = null;
        for (ToolUse toolUse : toolUses) {
            last = toolUse;
        }
        return Check.require(last);
    }

    /**
     * A single tool use is summarised like an ungrouped one. Otherwise up to the
     * visibleToolUseLimitProp value of summaries are listed and the rest are counted. Example with
     * five command uses and a limit of 3: indices 4, 3 and 2 are listed and ", ... 2 more
     * commands" follows; with one left over the word is "command". Kind and title are bash only
     * when every summary is bash.
     */
    private static @NotNull ToolUseSummary summarizeGroup(@NotNull Collection<ToolUse> toolUses) {
        if (toolUses.size() == 1) {
            return summarizeToolUse(toolUses.iterator().next());
        }
        List<ToolUseSummary> summaries = toolUses.stream()
                .map(ConversationModelBuilder::summarizeToolUse)
                .toList();
        boolean bash = summaries.stream().allMatch(summary -> summary.kind() == ItemKind.BASH);
        boolean commands = toolUses.stream().allMatch(toolUse -> toolUse.kind() == ToolKind.COMMAND);
        // Only the most recent tool uses are listed, newest first
        int visible = Math.min(visibleToolUseLimitProp.getValue(), summaries.size());
        List<String> visibleCommands = new ArrayList<>(visible);
        for (int index = summaries.size() - 1; index >= summaries.size() - visible; index--) {
            visibleCommands.add(summaries.get(index).summary());
        }
        int replaced = summaries.size() - visible;
        String suffix = replaced > 0
                ? ", ... " + replaced + " more " + (commands ? "command" : "tool use") + (replaced == 1 ? "" : "s")
                : "";
        String summary = joinCommands(visibleCommands) + suffix;
        return new ToolUseSummary(bash ? ItemKind.BASH : ItemKind.TOOL_USE,
                bash ? "Bash:" : "Tool Uses", summary, "");
    }

    /**
     * Sub-agents are summarised by their input prompt. A command wrapped as bash -c is unwrapped:
     * its program name is the summary, or "bash" if none is found, and the inner script is the
     * detail input. Other tool uses take the summary from the input when the kind is not TOOL and
     * the input is not blank, else from the tool name, passed through bashCommandName.
     */
    private static @NotNull ToolUseSummary summarizeToolUse(@NotNull ToolUse toolUse) {
        if (toolUse.kind() == ToolKind.SUB_AGENT) {
            return new ToolUseSummary(ItemKind.TOOL_USE, "Sub-agent",
                    stripAnsi(toolUse.input()).stripTrailing(), toolUse.input());
        }
        if (toolUse.kind() == ToolKind.COMMAND) {
            String bashCommand = matchBashCommand(toolUse.input());
            if (bashCommand != null) {
                String commandName = bashCommandName(bashCommand);
                return new ToolUseSummary(ItemKind.BASH, "Bash:",
                        commandName.isBlank() ? "bash" : commandName, bashCommand);
            }
        }
        String input = toolUse.input();
        String source = toolUse.kind() != ToolKind.TOOL && !input.isBlank() ? input : toolUse.name();
        String summary = bashCommandName(source);
        return new ToolUseSummary(ItemKind.TOOL_USE, "Tool Use:", summary, input);
    }

    // Program name of a shell command line, or "git <subcommand>" for git
    private static @NotNull String bashCommandName(@NotNull String command) {
        List<String> words = new ArrayList<>();
        Matcher matcher = shellWordPattern.matcher(stripAnsi(command).strip());
        int start = 0;
        // Words are taken only while each match starts exactly where the previous one ended, so
        // parsing stops at the first operator such as ; or &&. Quote characters are removed from
        // each word. Example: "cd repo && make" gives the words cd and repo.
        while (matcher.find(start) && matcher.start() == start) {
            words.add(matcher.group(1).replace("\"", "").replace("'", ""));
            start = matcher.end();
        }
        int index = 0;
        // Leading NAME=value assignments are skipped; a line with only assignments, or an empty
        // line, gives "".
        while (index < words.size() && envAssignmentPattern.matcher(words.get(index)).matches()) {
            index++;
        }
        if (index == words.size()) {
            return "";
        }
        String program = words.get(index++);
        // Keeps the part after the last slash or backslash, so /usr/bin/git becomes git.
        String name = program.substring(Math.max(program.lastIndexOf('/'), program.lastIndexOf('\\')) + 1);
        if (!name.equals("git") && !name.equalsIgnoreCase("git.exe")) {
            return name;
        }
        // For git, options are skipped, and for options in gitGlobalOptions their value as well;
        // the first other word is the subcommand. Example: "FOO=1 git -C repo status --short"
        // gives "git status", while "git --version" gives "git".
        while (index < words.size()) {
            String word = words.get(index++);
            if (gitGlobalOptions.contains(word)) {
                index++;
            } else if (!word.startsWith("-")) {
                return "git " + word;
            }
        }
        return "git";
    }

    /**
     * Folds runs of adjacent "git ..." entries into one "git(...)" entry, then joins with counts.
     * Example: ["git status", "git diff", "ls", "ls"] gives "git(status, diff), ls×2", while a
     * lone "git log" stays as it is.
     */
    private static @NotNull String joinCommands(@NotNull List<String> commands) {
        List<String> grouped = new ArrayList<>();
        for (int index = 0; index < commands.size(); index++) {
            String command = commands.get(index);
            if (!command.startsWith("git ")) {
                grouped.add(command);
                continue;
            }
            List<String> subcommands = new ArrayList<>();
            subcommands.add(command.substring("git ".length()));
            while (index + 1 < commands.size() && commands.get(index + 1).startsWith("git ")) {
                index++;
                subcommands.add(commands.get(index).substring("git ".length()));
            }
            grouped.add(subcommands.size() > 1 ? "git(" + joinWithCounts(subcommands) + ")" : command);
        }
        return joinWithCounts(grouped);
    }

    /**
     * Joins with ", " and collapses only adjacent equal values into "value×n", so ["a", "a", "b",
     * "a"] gives "a×2, b, a".
     */
    private static @NotNull String joinWithCounts(@NotNull List<String> values) {
        StringJoiner joiner = new StringJoiner(", ");
        for (int index = 0; index < values.size(); index++) {
            String value = values.get(index);
            int count = 1;
            while (index + 1 < values.size() && values.get(index + 1).equals(value)) {
                count++;
                index++;
            }
            joiner.add(value + (count > 1 ? "×" + count : ""));
        }
        return joiner.toString();
    }

    /**
     * Returns the inner script from the first wrapper pattern that matches the whole command, or
     * null if the command is not a bash wrapper.
     */
    private static @Nullable String matchBashCommand(@NotNull String command) {
        for (Pattern pattern : bashWrapperPatterns) {
            Matcher matcher = pattern.matcher(command);
            if (matcher.matches()) {
                return matcher.group("command");
            }
        }
        return null;
    }

    private static @NotNull String prefixedText(@NotNull ToolKind kind, @NotNull String text) {
        return switch (kind) {
            case COMMAND -> "$ " + text;
            case TOOL -> text;
            case SUB_AGENT -> "Prompt: " + text;
        };
    }

    /**
     * Cache writes are shown only when positive.
     */
    private static @NotNull String usageSuffix(@NotNull TokenUsage usage) {
        return usage.cacheWriteTokens() > 0 ? ", cache-write=" + usage.cacheWriteTokens() : "";
    }

    private static @NotNull String promptLabel(int index) {
        return "prompt" + index + ":";
    }

    /**
     * The first run has no prefix, so a single-run conversation has unprefixed ids; run 3 gets
     * "prompt3:".
     */
    private static @NotNull String promptLabelIfRepeated(int runIndex) {
        return runIndex > 1 ? promptLabel(runIndex) : "";
    }

    /**
     * Only reached for finished runs; RUNNING throws.
     */
    private static @NotNull String outcomeLabel(@NotNull RunOutcome outcome) {
        return switch (outcome) {
            case RUNNING -> throw new IllegalConfigException();
            case COMPLETED -> "Completed";
            case FAILED -> "Failed";
            case CANCELLED -> "Cancelled";
        };
    }

    /**
     * Cancelled runs get FAILED status, the same as failed ones.
     */
    private static @NotNull EntryStatus terminalStatus(@NotNull RunOutcome outcome) {
        return switch (outcome) {
            case RUNNING -> throw new IllegalConfigException();
            case COMPLETED -> EntryStatus.COMPLETED;
            case FAILED, CANCELLED -> EntryStatus.FAILED;
        };
    }

    private static @NotNull String stripAnsi(@NotNull String input) {
        return TextUtils.clean(input);
    }

    private static @NotNull String orDefault(@Nullable String value) {
        return value == null || value.isBlank() ? "default" : value;
    }

    private static @Nullable String firstNonBlank(@Nullable String first, @Nullable String second) {
        if (first != null && !first.isBlank()) return first;
        if (second != null && !second.isBlank()) return second;
        return null;
    }

    private static boolean isToolOrBash(@NotNull ConversationRow item) {
        return item.kind() == ItemKind.TOOL_USE || item.kind() == ItemKind.BASH;
    }

    /**
     * Recognises raw output ids both unprefixed ("raw-output:4") and prefixed
     * ("prompt2:raw-output:4").
     */
    private static boolean isRawOutputItem(@NotNull ConversationRow item) {
        return item.id().startsWith("raw-output:") || endsWithSection(item.id(), "raw-output") || item.id().contains(":raw-output:");
    }

    private static @NotNull String appendIdSuffix(@NotNull String baseId, @NotNull String suffix) {
        return baseId + suffix;
    }

    /**
     * Example: stderr at sequence 5 with prefix "prompt2:" gives "prompt2:stderr:5"; any other
     * stream name gives a "stdout:" id.
     */
    private static @NotNull String streamItemId(long sequence, @NotNull String streamName, @NotNull String baseId) {
        return appendIdSuffix(baseId, ("stderr".equals(streamName) ? "stderr:" : "stdout:") + sequence);
    }

    /**
     * Ids follow the payload id, so repeated sections of one item share a row. Activities without
     * an id fall back to the section sequence. Example: a REASONING activity with a blank id at
     * sequence 7 in run 2 gets "prompt2:reasoning:7".
     */
    private static @NotNull String itemIdFor(@NotNull TranscriptItem item, @NotNull String promptLabel) {
        String payloadId = item.payload().id();
        return switch (item.payload()) {
            case AssistantOutput ignored -> appendIdSuffix(promptLabel, "assistant:" + payloadId);
            case ToolUse ignored -> appendIdSuffix(promptLabel, "tool:" + payloadId);
            case ActivityItem activity -> appendIdSuffix(promptLabel,
                    activity.kind().name().toLowerCase(Locale.ROOT) + ":"
                            + (payloadId.isBlank() ? item.sequence() : payloadId));
        };
    }

    /**
     * Null or blank text gives ""; other text is passed through TextUtils.clean and loses trailing
     * whitespace.
     */
    private static @NotNull String activityText(@NotNull ActivityItem activity) {
        if (activity.text() == null || activity.text().isBlank()) {
            return "";
        }
        return stripAnsi(activity.text()).stripTrailing();
    }

    /**
     * The details of each tool use are separated by a blank line and come after an optional note
     * that earlier calls are hidden.
     */
    private static @NotNull String groupText(@NotNull Collection<ToolUse> toolUses, boolean earlierHidden) {
        StringBuilder text = new StringBuilder();
        if (earlierHidden) {
            text.append("Earlier tool calls hidden");
        }
        for (ToolUse toolUse : toolUses) {
            if (!text.isEmpty()) {
                text.append("\n\n");
            }
            text.append(toolUseText(toolUse, summarizeToolUse(toolUse)));
        }
        return text.toString();
    }

    /**
     * Starts with the input prefixed by kind, "$ " for commands and "Prompt: " for sub-agents,
     * then the cleaned output if any, an error note, and the exit code only when present and
     * non-zero.
     */
    private static @NotNull String toolUseText(@NotNull ToolUse toolUse, @NotNull ToolUseSummary summary) {
        StringBuilder text = new StringBuilder();
        text.append(stripAnsi(prefixedText(toolUse.kind(), summary.input())));
        String cleanOutput = stripAnsi(toolUse.output()).stripTrailing();
        if (!cleanOutput.isEmpty()) {
            text.append("\n").append(cleanOutput);
        }
        if (toolUse.error()) {
            text.append("\n").append("Tool reported an error.");
        }
        if (toolUse.exitCode() != null && toolUse.exitCode() != 0) {
            text.append("\n").append("Exit code: ").append(toolUse.exitCode());
        }
        return text.toString();
    }

    /**
     * Output rows are always COMPLETED; only their id, kind, title, body text and given expansion
     * vary.
     */
    private static @NotNull DisplayItem buildOutputItem(@NotNull String id, @NotNull ItemKind kind, @NotNull String title,
            @NotNull String text, @NotNull Expansion expansion) {
        DisplayItem item = new DisplayItem(id, kind, title, EntryStatus.COMPLETED);
        item.expansion = expansion;
        item.setBody(text);
        return item;
    }

    /**
     * Starts with the terminal summary, then the terminal lines that are non-blank and not already
     * contained in the summary text, then a line for the outcome, the session and conversation
     * ids, and the token usage and cost when known.
     */
    private static @NotNull DisplayItem buildTerminalItem(@NotNull String conversationId, @NotNull AgentRun run,
            @NotNull String promptLabel) {
        DisplayItem item = new DisplayItem(appendIdSuffix(promptLabel, "terminal"), ItemKind.TERMINAL,
                outcomeLabel(run.outcome()), terminalStatus(run.outcome()));
        if (run.terminalSummary() != null && !run.terminalSummary().isBlank()) {
            item.addLine(run.terminalSummary());
        }
        for (String line : run.terminalLines()) {
            if (!line.isBlank() && (run.terminalSummary() == null || !run.terminalSummary().contains(line))) {
                item.addLine(line);
            }
        }
        switch (run.outcome()) {
            case RUNNING -> throw new IllegalStateException("Terminal builder requires terminal state");
            case COMPLETED -> item.addLine("Agent finished successfully.");
            case FAILED -> item.addLine(run.exitCode() != null
                    ? "Agent finished with exit code " + run.exitCode() + "."
                    : "Agent failed.");
            case CANCELLED -> item.addLine("Agent cancelled.");
        }
        if (run.sessionId() != null) {
            item.addLine("Session ID: " + run.sessionId());
        }
        item.addLine("Conversation ID: " + conversationId);
        if (run.usage() != null && run.usage().tokens() != null) {
            item.addLine("Usage: input=" + run.usage().tokens().inputTokens()
                    + ", cached=" + run.usage().tokens().cachedTokens()
                    + ", output=" + run.usage().tokens().outputTokens()
                    + ", reasoning=" + run.usage().tokens().reasoningTokens()
                    + usageSuffix(run.usage().tokens()));
        }
        if (run.usage() != null && run.usage().cost() != null) {
            item.addLine("Cost: USD " + run.usage().cost());
        }
        return item;
    }

    /**
     * Steering activities are shown as prompt rows; context compaction, generic activity and other
     * kinds map to OTHER.
     */
    private static @NotNull ItemKind toItemKind(@NotNull ActivityKind kind) {
        return switch (kind) {
            case STEERING -> ItemKind.PROMPT;
            case REASONING -> ItemKind.REASONING;
            case PLAN_UPDATE -> ItemKind.PLAN_UPDATE;
            case WEB_SEARCH -> ItemKind.WEB_SEARCH;
            case MCP_TOOL -> ItemKind.MCP_TOOL;
            case FILE_CHANGE -> ItemKind.FILE_CHANGE;
            case CONTEXT_COMPACTION, ACTIVITY, OTHER -> ItemKind.OTHER;
        };
    }

    private static @NotNull EntryStatus toEntryStatus(@NotNull SourceStatus status) {
        return switch (status) {
            case IN_PROGRESS -> EntryStatus.IN_PROGRESS;
            case COMPLETED -> EntryStatus.COMPLETED;
            case FAILED -> EntryStatus.FAILED;
        };
    }

    /**
     * A group takes the status of its last tool use in the collection's iteration order.
     */
    private static @NotNull EntryStatus groupStatus(@NotNull Collection<ToolUse> toolUses) {
        return toEntryStatus(lastToolUse(toolUses).status());
    }

}
