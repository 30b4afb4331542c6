package com.techtrader.modules.tools.bytecode;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Stand-in for the bytecode toolkit that MethodInstrumentor was written against (not served by
 * any registry): a class file read into an editable form and written back. Built on ASM; the
 * stack map frames and maximum sizes are computed again when the class is written.
 */
public class BCClass
{
    private ClassNode node = new ClassNode();
    private BCMethod[] methods;

    public BCClass(InputStream in) throws IOException
    {
        new ClassReader(in).accept(node, ClassReader.SKIP_FRAMES);
        List list = node.methods;
        methods = new BCMethod[list.size()];
        for (int i = 0; i < methods.length; i++)
            methods[i] = new BCMethod(this, (MethodNode) list.get(i));
    }

    public String getName()
    {
        return node.name.replace('/', '.');
    }

    public boolean isInterface()
    {
        return (node.access & Opcodes.ACC_INTERFACE) != 0;
    }

    public String getSuperclassName()
    {
        return node.superName == null ? null : node.superName.replace('/', '.');
    }

    public BCMethod[] getMethods()
    {
        return methods;
    }

    public byte[] toByteArray()
    {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            protected ClassLoader getClassLoader()
            {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                return loader != null ? loader : BCClass.class.getClassLoader();
            }

            protected String getCommonSuperClass(String type1, String type2)
            {
                try {
                    return super.getCommonSuperClass(type1, type2);
                } catch (RuntimeException e) {
                    // a class the loader can't see
                    return "java/lang/Object";
                }
            }
        };
        node.accept(writer);
        return writer.toByteArray();
    }
}
