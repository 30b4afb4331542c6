package com.techtrader.modules.tools.bytecode;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodNode;

/**
 * Stand-in (see BCClass): a method of a class file.
 */
public class BCMethod
{
    private BCClass owner;
    private MethodNode node;
    private Code code;

    BCMethod(BCClass owner, MethodNode node)
    {
        this.owner = owner;
        this.node = node;
    }

    public boolean isAbstract()
    {
        return (node.access & Opcodes.ACC_ABSTRACT) != 0;
    }

    public boolean isNative()
    {
        return (node.access & Opcodes.ACC_NATIVE) != 0;
    }

    public boolean isStatic()
    {
        return (node.access & Opcodes.ACC_STATIC) != 0;
    }

    public String getName()
    {
        return node.name;
    }

    public BCClass getOwner()
    {
        return owner;
    }

    public String[] getParamTypeNames()
    {
        return Instruction.typeNames(node.desc);
    }

    public Code getCode()
    {
        if (code == null)
            code = new Code(node);
        return code;
    }
}
