public class I<T> {

    private Class<T> injectedType;

    public I() {
    }

    /** Do nothing literally */
    public static void main(String[] argv) {
    }
}
