/*
 * Checks that IssueCollection.toSqlList puts each value in double quotes with inner quotes doubled
 * and joins them by commas inside parentheses; null becomes the text null, and an empty list
 * yields "" rather than "()".
 */
package org.dorralix.beam;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.dorralix.beam.provider.IssueCollection;
import org.junit.Test;

public class ParsingTest {

    @Test
    public void toSqlListQuotesEachValue() {
        assertEquals("(\"a\",\"b\"\"c\")", IssueCollection.toSqlList(Arrays.asList("a", "b\"c")));
        assertEquals("(\"null\")", IssueCollection.toSqlList(Collections.singletonList(null)));
        assertEquals("", IssueCollection.toSqlList(Collections.emptyList()));
    }
}
