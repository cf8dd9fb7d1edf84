/*
 * Pairs the pattern sent to the queue manager with local matches for four masks: a trailing
 * wildcard, a leading wildcard, a list of masks and an empty mask.
 */
package com.calvovia.mqbt.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvovia.mqbt.util.HashTopicFilter;

import org.junit.jupiter.api.Test;

/** The TopicList -k mask: the pattern sent to the queue manager and the local match. */
class HashTopicFilterTest
{
    @Test
    void maskGivesPatternAndMatchesTopicStrings()
    {
        HashTopicFilter sports = new HashTopicFilter("Sports/#");
        assertEquals("Sports/#", sports.getPattern());
        assertTrue(sports.matches("Sports/Football"));
        assertFalse(sports.matches("News"));

        HashTopicFilter suffix = new HashTopicFilter("#/Football");
        // With "#" first nothing can be narrowed for the server, so only the local match leaves
        // out Sports/Tennis.
        assertEquals("#", suffix.getPattern());
        assertTrue(suffix.matches("Sports/Football"));
        assertFalse(suffix.matches("Sports/Tennis"));

        HashTopicFilter list = new HashTopicFilter("Sports/F#;Sports/T#");
        // The shared prefix "Sports/" of both masks becomes "Sports/#". Sports/Golf passes that
        // pattern, but it fails both masks locally.
        assertEquals("Sports/#", list.getPattern());
        assertTrue(list.matches("Sports/Tennis"));
        assertFalse(list.matches("Sports/Golf"));

        HashTopicFilter empty = new HashTopicFilter("");
        // An empty mask falls back to "#" and matches any topic.
        assertEquals("#", empty.getPattern());
        assertTrue(empty.matches("News"));
    }
}
