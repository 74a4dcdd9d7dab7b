/*
 * Bundles five long token counts into one immutable record.
 */
package norterex;

record TokenUsage(long inputTokens, long cachedTokens, long outputTokens, long reasoningTokens, long cacheWriteTokens) {
}
