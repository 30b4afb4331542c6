package com.techtrader.modules.tools.bytecode;

import org.objectweb.asm.tree.AbstractInsnNode;

/**
 * Stand-in (see BCClass): a return instruction.
 */
public class ReturnInstruction extends Instruction
{
    ReturnInstruction(Code code, AbstractInsnNode node)
    {
        super(code, node);
    }
}
