package com.techtrader.modules.tools.bytecode;

/**
 * Stand-in (see BCClass): the source line at which an instruction starts.
 */
public class LineNumber
{
    private Instruction start;
    private int line;

    LineNumber(Instruction start, int line)
    {
        this.start = start;
        this.line = line;
    }

    /** The position of the line's first instruction, as Instruction.getByteIndex gives it. */
    public int getStartPc()
    {
        return start.getByteIndex();
    }

    public int getLineNumber()
    {
        return line;
    }
}
