package com.elnera;

/**
 * 带类名的对象; 类名可改(编辑器在值列中修改它)。
 */
public class AMFTypedObject extends AMFMixedArray {

    private final AMFClassAlias classDefinition;

    public AMFTypedObject(AMFClassAlias classDefinition) {
        this.classDefinition = classDefinition;
        this.dynamic = false;
        this.sealedCount = -1;
    }

    public AMFClassAlias getClassDefinition() {
        return classDefinition;
    }

    @Override
    public String getType() {
        // The type shown is the class name, so renaming the alias changes it.
        return classDefinition.getName();
    }

    @Override
    public String toString() {
        // Display text is the class name directly followed by the array's own text.
        return classDefinition.getName() + super.toString();
    }
}
