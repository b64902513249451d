import java.lang.reflect.TypeVariable;

public class I<T> {

    private Class<T> injectedType;

    public I() {
        TypeVariable[] tvs = getClass().getTypeParameters();
        TypeVariable tv = tvs[0];
    }

    /** Do nothing literally */
    public static void main(String[] argv) {
    }
}
