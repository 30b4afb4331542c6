/*
 * Reads and rewrites the owner, name, descriptor and interface flag of an ASM method call node.
 */
package com.techtrader.modules.tools.bytecode;

import java.lang.reflect.Method;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodInsnNode;

/**
 * Stand-in (see BCClass): a method call instruction.
 */
public class MethodInstruction extends Instruction
{
    MethodInstruction(Code code, MethodInsnNode node)
    {
        super(code, node);
    }

    public MethodInstruction setMethod(Method method)
    {
        MethodInsnNode call = (MethodInsnNode) node;
        call.owner = Type.getInternalName(method.getDeclaringClass());
        call.name = method.getName();
        call.desc = Type.getMethodDescriptor(method);
        call.itf = method.getDeclaringClass().isInterface();
        return this;
    }

    public String getMethodOwnerTypeName()
    {
        return Type.getObjectType(((MethodInsnNode) node).owner).getClassName();
    }

    public String getMethodName()
    {
        return ((MethodInsnNode) node).name;
    }

    public String[] getMethodParamTypeNames()
    {
        return typeNames(((MethodInsnNode) node).desc);
    }
}
