/*
 * Folds transcript events into a new TranscriptState without changing the input state. Clear
 * empties the state. Provisional events upsert one draft per capture source, and finalized events
 * turn that draft into a final message. Each finalized message is checked against recent final
 * messages from another source, and a match is either replaced or the new message is dropped.
 * Every result is re-sorted by timestamp, then by source ordinal.
 */
package com.raltevo.android.service

import com.raltevo.android.model.CaptureSource
import com.raltevo.android.model.MessageStatus
import com.raltevo.android.model.TranscriptMessage
import com.raltevo.android.model.toDirection
import java.util.UUID
import kotlin.math.abs

class TranscriptReducer {
    fun reduce(
        state: TranscriptState,
        event: TranscriptReducerEvent,
    ): TranscriptState {
        return when (event) {
            is TranscriptReducerEvent.Clear -> TranscriptState()
            is TranscriptReducerEvent.Provisional -> handleProvisional(state, event)
            is TranscriptReducerEvent.Finalized -> handleFinalized(state, event)
        }
    }

    private fun handleProvisional(
        state: TranscriptState,
        event: TranscriptReducerEvent.Provisional,
    ): TranscriptState {
        // Each handler removes the draft it finds before adding at most one, so starting from an
        // empty state each source keeps no more than one provisional message.
        val existingDraft = state.messages.firstOrNull {
            it.source == event.source && it.status == MessageStatus.PROVISIONAL
        }
        // With no draft, existingDraft?.id is null and the filter keeps every message whose id is
        // non-null.
        val retained = state.messages.filterNot { it.id == existingDraft?.id }
        // An update blank in both texts withdraws the draft instead of keeping an empty
        // provisional message.
        if (event.originalText.isBlank() && event.translatedText.isBlank()) {
            return TranscriptState(sortMessages(retained))
        }

        // Reusing the draft keeps its id and direction stable across updates; only the texts,
        // status and timestamp are replaced.
        val draft = (existingDraft ?: TranscriptMessage(
            id = UUID.randomUUID().toString(),
            source = event.source,
            direction = event.source.toDirection(),
            originalText = "",
            translatedText = "",
            status = MessageStatus.PROVISIONAL,
            timestamp = event.timestamp,
        )).copy(
            originalText = event.originalText,
            translatedText = event.translatedText,
            status = MessageStatus.PROVISIONAL,
            timestamp = event.timestamp,
        )

        return TranscriptState(sortMessages(retained + draft))
    }

    private fun handleFinalized(
        state: TranscriptState,
        event: TranscriptReducerEvent.Finalized,
    ): TranscriptState {
        val existingDraft = state.messages.firstOrNull {
            it.source == event.source && it.status == MessageStatus.PROVISIONAL
        }
        val retained = state.messages.filterNot { it.id == existingDraft?.id }

        // A blank final original falls back to the draft's original: a draft "hello" with a final
        // original of " " keeps "hello". With no draft, it becomes empty.
        val finalized = (existingDraft ?: TranscriptMessage(
            id = UUID.randomUUID().toString(),
            source = event.source,
            direction = event.source.toDirection(),
            originalText = "",
            translatedText = "",
            status = MessageStatus.FINAL,
            timestamp = event.timestamp,
        )).copy(
            originalText = event.originalText.ifBlank { existingDraft?.originalText.orEmpty() },
            translatedText = event.translatedText,
            status = MessageStatus.FINAL,
            timestamp = event.timestamp,
        )

        // Scans from the end of the time-sorted list for a FINAL message from the other source
        // that isDuplicate matches. Timestamps 10000 and 14200 differ by 4200, which is within
        // 4500, so such a pair is compared.
        val duplicate = retained
            .asReversed()
            .firstOrNull { existing ->
                existing.status == MessageStatus.FINAL &&
                    existing.source != finalized.source &&
                    abs(existing.timestamp - finalized.timestamp) <= DUPLICATE_WINDOW_MS &&
                    isDuplicate(existing, finalized)
            }

        // A playback message replaces a matching mic message; any other duplicate is dropped.
        val nextMessages = when {
            duplicate == null -> retained + finalized
            duplicate.source == CaptureSource.MIC && finalized.source == CaptureSource.PLAYBACK ->
                retained.filterNot { it.id == duplicate.id } + finalized
            else -> retained
        }

        return TranscriptState(sortMessages(nextMessages))
    }

    private fun sortMessages(messages: List<TranscriptMessage>): List<TranscriptMessage> {
        // Equal timestamps fall back to source ordinal, so messages from different sources keep a
        // fixed order.
        return messages.sortedWith(compareBy({ it.timestamp }, { it.source.ordinal }))
    }

    private fun isDuplicate(first: TranscriptMessage, second: TranscriptMessage): Boolean {
        val firstTranslation = normalized(first.translatedText)
        val secondTranslation = normalized(second.translatedText)
        val firstOriginal = normalized(first.originalText)
        val secondOriginal = normalized(second.originalText)

        // The existing message comes first, so the third test is one-way: the existing translation
        // may equal the new original. Empty normalized text never matches, so messages made only
        // of punctuation are never treated as duplicates.
        return (firstTranslation.isNotEmpty() && firstTranslation == secondTranslation) ||
            (firstOriginal.isNotEmpty() && firstOriginal == secondOriginal) ||
            (firstTranslation.isNotEmpty() && firstTranslation == secondOriginal)
    }

    private fun normalized(text: String): String {
        // Lowercases, turns each run of characters that are neither letters nor digits into a
        // space, then trims; "Hello,  World!" becomes "hello world".
        return text
            .lowercase()
            .replace(Regex("[^\\p{L}\\p{Nd}]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")
    }

    private companion object {
        /**
         * Largest timestamp gap at which two final messages from different sources can still count
         * as duplicates.
         */
        const val DUPLICATE_WINDOW_MS = 4_500L
    }
}
