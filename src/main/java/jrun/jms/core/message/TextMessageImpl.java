/*
 * Keeps the body as one String reference, null until set and again after clearBody; setText goes
 * through the write check, while getText reads with no check.
 */
package jrun.jms.core.message;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * A message whose body is a String.
 */
public class TextMessageImpl extends MessageImpl implements TextMessage
{
    static final long serialVersionUID = 1L;

    private String m_text = null;

    public TextMessageImpl()
    {
    }

    public void setText(String text) throws JMSException
    {
        checkWriteable();
        m_text = text;
    }

    public String getText() throws JMSException
    {
        return m_text;
    }

    public void clearBody() throws JMSException
    {
        super.clearBody();
        m_text = null;
    }
}
