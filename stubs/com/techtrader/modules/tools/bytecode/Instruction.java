package com.techtrader.modules.tools.bytecode;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Stand-in (see BCClass): one instruction of a method's code. A constant instruction takes the
 * opcode its value needs; a local variable instruction takes its index.
 */
public class Instruction
{
    Code code;
    AbstractInsnNode node;

    Instruction(Code code, AbstractInsnNode node)
    {
        this.code = code;
        this.node = node;
    }

    /** The position of the instruction in the code as it now stands. */
    public int getByteIndex()
    {
        // Counts the real instructions before this one rather than bytes, unlike the toolkit's
        // byte offset.
        return code.indexOf(node);
    }

    public Instruction setIntConstant(int value)
    {
        if (value >= -1 && value <= 5)
            return replace(new InsnNode(Opcodes.ICONST_0 + value));
        if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE)
            return replace(new IntInsnNode(Opcodes.BIPUSH, value));
        if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE)
            return replace(new IntInsnNode(Opcodes.SIPUSH, value));
        return replace(new LdcInsnNode(new Integer(value)));
    }

    public Instruction setLongConstant(long value)
    {
        if (value == 0L || value == 1L)
            return replace(new InsnNode(Opcodes.LCONST_0 + (int) value));
        return replace(new LdcInsnNode(new Long(value)));
    }

    public Instruction setStringConstant(String value)
    {
        return replace(new LdcInsnNode(value));
    }

    public Instruction setIndex(int index)
    {
        ((VarInsnNode) node).var = index;
        return this;
    }

    private Instruction replace(AbstractInsnNode replacement)
    {
        code.replace(this, replacement);
        return this;
    }

    /** The class names of a method descriptor's parameter types. */
    static String[] typeNames(String desc)
    {
        Type[] types = Type.getArgumentTypes(desc);
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++)
            names[i] = types[i].getClassName();
        return names;
    }
}
