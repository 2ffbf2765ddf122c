// Stand-in for Kotlin's internal class-based declaration container: a() gives the Java class behind it.
package kotlin.jvm.internal;

public abstract class d_2 {
    public abstract Object a();
}
