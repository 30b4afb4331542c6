package com.techtrader.modules.tools.bytecode;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Stand-in (see BCClass): a method's instructions with a cursor that lies between two of them.
 * next() and previous() step over an instruction; an instruction made by one of the opcode
 * methods is inserted at the cursor, which then lies after it.
 */
public class Code
{
    private MethodNode method;
    private InsnList list;
    /** The node after which the cursor lies; null before the first. */
    private AbstractInsnNode cursor;
    private Map instructions = new IdentityHashMap();

    Code(MethodNode method)
    {
        this.method = method;
        this.list = method.instructions;
    }

    public boolean hasNext()
    {
        return real(cursor == null ? list.getFirst() : cursor.getNext(), true) != null;
    }

    public Instruction next()
    {
        AbstractInsnNode n = real(cursor == null ? list.getFirst() : cursor.getNext(), true);
        if (n == null)
            throw new java.util.NoSuchElementException();
        cursor = n;
        return wrap(n);
    }

    public Instruction previous()
    {
        AbstractInsnNode n = real(cursor, false);
        if (n == null)
            throw new java.util.NoSuchElementException();
        cursor = n.getPrevious();
        return wrap(n);
    }

    public void beforeFirst()
    {
        cursor = null;
    }

    public void afterLast()
    {
        cursor = list.getLast();
    }

    public void before(Instruction ins)
    {
        cursor = ins.node.getPrevious();
    }

    public void after(Instruction ins)
    {
        cursor = ins.node;
    }

    /** The first local variable index that no instruction and no parameter uses. */
    public int getNextLocalsIndex()
    {
        int next = (Type.getArgumentsAndReturnSizes(method.desc) >> 2)
            - ((method.access & Opcodes.ACC_STATIC) != 0 ? 1 : 0);
        for (AbstractInsnNode n = list.getFirst(); n != null; n = n.getNext()) {
            if (n instanceof VarInsnNode) {
                int op = n.getOpcode();
                int size = op == Opcodes.LLOAD || op == Opcodes.DLOAD || op == Opcodes.LSTORE
                    || op == Opcodes.DSTORE ? 2 : 1;
                next = Math.max(next, ((VarInsnNode) n).var + size);
            } else if (n instanceof IincInsnNode) {
                next = Math.max(next, ((IincInsnNode) n).var + 1);
            }
        }
        return next;
    }

    /** The sizes are computed when the class is written. */
    public void calculateMaxStack()
    {
    }

    /**
     * Has an empty body, like calculateMaxStack, where the toolkit's method computes the maximum
     * number of locals.
     */
    public void calculateMaxLocals()
    {
    }

    /** Only "LineNumberTable" is known; null when the code has no line numbers. */
    public Object getAttribute(String name)
    {
        if (!"LineNumberTable".equals(name))
            return null;
        List lines = new ArrayList();
        for (AbstractInsnNode n = list.getFirst(); n != null; n = n.getNext()) {
            if (n instanceof LineNumberNode) {
                AbstractInsnNode start = real(((LineNumberNode) n).start, true);
                if (start != null)
                    lines.add(new LineNumber(wrap(start), ((LineNumberNode) n).line));
            }
        }
        if (lines.isEmpty())
            return null;
        return new LineNumberTableAttribute((LineNumber[]) lines.toArray(new LineNumber[lines.size()]));
    }

    /**
     * Inserts a NOP, where the toolkit's bipush() inserts a BIPUSH instruction.
     */
    public Instruction bipush()
    {
        return insert(new InsnNode(Opcodes.NOP));
    }

    /**
     * Inserts a NOP too, where the toolkit's ldc() inserts an LDC instruction.
     */
    public Instruction ldc()
    {
        return insert(new InsnNode(Opcodes.NOP));
    }

    public MethodInstruction invokestatic()
    {
        return (MethodInstruction) insert(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/lang/Object", "", "()V", false));
    }

    public MethodInstruction invokevirtual()
    {
        return (MethodInstruction) insert(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "", "()V", false));
    }

    public Instruction lstore()
    {
        return insert(new VarInsnNode(Opcodes.LSTORE, 0));
    }

    public Instruction lload()
    {
        return insert(new VarInsnNode(Opcodes.LLOAD, 0));
    }

    public Instruction aload_0()
    {
        return insert(new VarInsnNode(Opcodes.ALOAD, 0));
    }

    public Instruction aconst_null()
    {
        return insert(new InsnNode(Opcodes.ACONST_NULL));
    }

    public Instruction lsub()
    {
        return insert(new InsnNode(Opcodes.LSUB));
    }

    /** The position of a node among the instructions, pseudo nodes such as labels not counted. */
    int indexOf(AbstractInsnNode node)
    {
        int index = 0;
        for (AbstractInsnNode n = list.getFirst(); n != null && n != node; n = n.getNext())
            if (n.getOpcode() >= 0)
                index++;
        return index;
    }

    void replace(Instruction ins, AbstractInsnNode replacement)
    {
        list.set(ins.node, replacement);
        instructions.remove(ins.node);
        if (cursor == ins.node)
            cursor = replacement;
        ins.node = replacement;
        instructions.put(replacement, ins);
    }

    private Instruction insert(AbstractInsnNode n)
    {
        if (cursor == null)
            list.insert(n);
        else
            list.insert(cursor, n);
        cursor = n;
        return wrap(n);
    }

    /** The first real instruction from n on, forwards or backwards. */
    private static AbstractInsnNode real(AbstractInsnNode n, boolean forward)
    {
        while (n != null && n.getOpcode() < 0)
            n = forward ? n.getNext() : n.getPrevious();
        return n;
    }

    private Instruction wrap(AbstractInsnNode n)
    {
        Instruction ins = (Instruction) instructions.get(n);
        if (ins == null) {
            int op = n.getOpcode();
            if (n instanceof MethodInsnNode)
                ins = new MethodInstruction(this, (MethodInsnNode) n);
            else if (op >= Opcodes.IRETURN && op <= Opcodes.RETURN)
                ins = new ReturnInstruction(this, n);
            else
                ins = new Instruction(this, n);
            instructions.put(n, ins);
        }
        return ins;
    }
}
