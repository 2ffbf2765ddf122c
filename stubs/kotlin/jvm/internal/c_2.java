// Stand-in for Kotlin's internal ClassReference: a class reference over a Java class.
package kotlin.jvm.internal;

import reflection.ClassRef;

public class c_2 extends d_2 implements ClassRef {
    private final Class<?> jClass;

    public c_2(Class<?> jClass) {
        this.jClass = jClass;
    }

    @Override
    public Class<?> a() {
        return jClass;
    }
}
