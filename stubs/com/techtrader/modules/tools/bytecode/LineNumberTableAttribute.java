package com.techtrader.modules.tools.bytecode;

/**
 * Stand-in (see BCClass): the line numbers of a method's code.
 */
public class LineNumberTableAttribute
{
    private LineNumber[] lineNumbers;

    LineNumberTableAttribute(LineNumber[] lineNumbers)
    {
        this.lineNumbers = lineNumbers;
    }

    public LineNumber[] getLineNumbers()
    {
        return lineNumbers;
    }
}
