/*
 * Checks MessageSelector against one fixed TextMessage. Each test builds a selector from a string
 * with create and asks whether it matches the message that setUp builds before every test. That
 * message carries string, int, double and boolean properties plus priority, type and delivery-mode
 * headers, so selectors can reach both kinds of field. create gives null for a null or blank
 * selector and throws InvalidSelectorException for malformed text.
 */
package jrun.jms.core.messagemgr;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;

import jrun.jms.core.message.TextMessageImpl;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The selector rules: comparisons and arithmetic over properties and headers, LIKE, IN,
 * BETWEEN, IS NULL, and the three-valued logic of an absent property.
 */
public class MessageSelectorTest
{
    private TextMessageImpl message;

    @Before
    public void setUp() throws Exception
    {
        // A fresh message for each test. The expected results below rest on these values: size 12,
        // weight 2.5, priority 7.
        message = new TextMessageImpl();
        message.setStringProperty("color", "red");
        message.setIntProperty("size", 12);
        message.setDoubleProperty("weight", 2.5);
        message.setBooleanProperty("urgent", true);
        // code holds a literal underscore and percent sign, so the ESCAPE cases can tell escaped
        // wildcards from real ones.
        message.setStringProperty("code", "AB_%1");
        message.setJMSPriority(7);
        message.setJMSType("order");
        message.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
    }

    /**
     * Compiles and matches in one step. A null from create would make matches throw
     * NullPointerException here, so blank selectors are checked on create directly.
     */
    private boolean selects(String selector) throws Exception
    {
        return MessageSelector.create(selector).matches(message);
    }

    @Test
    public void comparesPropertiesAndHeaders() throws Exception
    {
        assertTrue(selects("color = 'red' AND size > 10"));
        // With size 12, 12 * 2 + 1 = 25 holds; weight 2.5 < 3 holds too.
        assertTrue(selects("size * 2 + 1 = 25 AND weight < 3"));
        // The test expects 12 / 5 to equal 2, the result of dividing two int operands with integer
        // division.
        assertTrue(selects("size / 5 = 2"));
        assertTrue(selects("-size < 0 AND urgent"));
        assertTrue(selects("JMSPriority >= 7 AND JMSType = 'order'"));
        // The delivery mode is compared with the name NON_PERSISTENT, not with the numeric
        // constant set in setUp.
        assertTrue(selects("JMSDeliveryMode = 'NON_PERSISTENT'"));
        assertFalse(selects("color <> 'red' OR size <= 11"));
        // A string property compared with a number is not true, so the selector gives false rather
        // than throwing.
        assertFalse(selects("color = 12"));
        assertTrue(selects("NOT (color = 'blue')"));
    }

    @Test
    public void likeInBetween() throws Exception
    {
        assertTrue(selects("color LIKE 'r_d'"));
        assertTrue(selects("color LIKE '%e%'"));
        assertFalse(selects("color NOT LIKE 're%'"));
        // In the selector text, \_ and \% match themselves. The pattern therefore means AB_%
        // followed by anything, which AB_%1 is.
        assertTrue(selects("code LIKE 'AB\\_\\%%' ESCAPE '\\'"));
        // The third character must be a literal C, but the value has an underscore there.
        assertFalse(selects("code LIKE 'ABC\\%%' ESCAPE '\\'"));
        assertTrue(selects("color IN ('green', 'red')"));
        assertTrue(selects("color NOT IN ('green', 'blue')"));
        // BETWEEN includes both bounds: 12 equals the upper one.
        assertTrue(selects("size BETWEEN 10 AND 12"));
        assertFalse(selects("size NOT BETWEEN 10 AND 12"));
    }

    @Test
    public void absentPropertyIsUnknown() throws Exception
    {
        // An absent property counts as null, so IS NULL is true for it and false for color.
        assertTrue(selects("missing IS NULL"));
        assertFalse(selects("color IS NULL"));
        assertFalse(selects("missing = 'x'"));
        // Comparing an absent property gives unknown, NOT of unknown stays unknown, and unknown
        // does not select. So both the comparison and its negation fail.
        assertFalse(selects("NOT (missing = 'x')"));
        // OR with a true operand is true even when the other is unknown; AND with an unknown
        // operand is not.
        assertTrue(selects("missing = 'x' OR color = 'red'"));
        assertFalse(selects("missing = 'x' AND color = 'red'"));
        assertFalse(selects("missing IN ('x')"));
    }

    @Test
    public void emptySelectorSelectsEverything() throws Exception
    {
        assertNull(MessageSelector.create(null));
        assertNull(MessageSelector.create("  "));
    }

    @Test
    public void rejectsInvalidSyntax() throws Exception
    {
        // Each string breaks the grammar in a different way: a missing operand, an unterminated
        // literal, a numeric LIKE pattern, a bare value with no condition, an empty IN list, an
        // unclosed parenthesis, an unknown operator, and a literal on the left of LIKE.
        String[] invalid = { "color =", "size > 'a", "color LIKE 5", "5", "color IN ()", "(size > 1",
                             "size ! 2", "'a' LIKE 'b'" };
        for (int i = 0; i < invalid.length; i++) {
            try {
                MessageSelector.create(invalid[i]);
                // Reached only if create accepted the text; the failure message is the offending
                // selector.
                fail(invalid[i]);
            } catch (InvalidSelectorException e) {
                // expected
            }
        }
    }
}
