package unnamed;

public final class Reflect {
    private final Class<?> type;

    private Reflect(Class<?> type) {
        this.type = type;
    }

    public static Reflect classOf(Class<?> type) {
        return new Reflect(type);
    }

    public String simpleName() {
        return type.getSimpleName();
    }
}
