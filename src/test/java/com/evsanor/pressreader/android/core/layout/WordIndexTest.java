/*
 * Checks that WordIndex parses a words XML file into entries with capitalized text and rectangles,
 * that query matching ignores case and needs rectangles, and that a missing file gives an empty
 * index.
 */
package com.evsanor.pressreader.android.core.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Rect;

/** The page word index that in-page search highlights read. */
@RunWith(RobolectricTestRunner.class)
public class WordIndexTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsWordsWithTheirRectanglesAndMatchesQueries() throws Exception {
        File file = tmp.newFile("p1.words");
        Files.write(file.toPath(), ("<words>"
                + "<word text=\"election\"><rect x=\"10\" y=\"20\" w=\"80\" h=\"12\"/><rect x=\"5\" y=\"40\" w=\"30\" h=\"12\"/></word>"
                + "<word text=\"results\"/>"
                + "<word text=\"x\"><rect x=\"1\" y=\"2\" w=\"3\" h=\"4\"/></word>"
                + "</words>").getBytes(StandardCharsets.UTF_8));
        WordIndex index = new WordIndex(file);

        assertEquals(3, index.size());
        WordEntry election = index.get(0);
        assertEquals("Election", election.text);
        // Rectangles are written as x, y, w, h and become left, top, right, bottom: 10+80=90 and
        // 20+12=32.
        assertEquals(new Rect(10, 20, 90, 32), election.wordRects.get(0));
        assertEquals(new Rect(5, 40, 35, 52), election.wordRects.get(1));
        assertEquals("X", index.get(2).text);
        // Matches even though only one query word relates to the entry and that word is in another
        // case.
        assertTrue(election.matchesQuery("city ELECT"));
        assertFalse(election.matchesQuery("budget"));
        assertFalse("a word with no rectangles never matches", index.get(1).matchesQuery("results"));
        // The entry's two rectangles give one highlight rect each for the single match.
        assertEquals(2 * 1, election.computeHighlightRects("lect").size());

        // A file that does not exist yields an empty index rather than an exception.
        assertTrue(new WordIndex(new File(tmp.getRoot(), "missing")).isEmpty());
    }
}
