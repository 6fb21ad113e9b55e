package addressbook;

import app.query.k_2;

/**
 * A {@link sc.a_2} that checks if the value of a row in the given column equals the given value.
 */
public final class AccountPredicate<T> implements sc.a_2<k_2<T>> {

    private final String key;
    private final String value;

    public AccountPredicate(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean a(k_2<T> item) {

        // A row without a value in the column yields FALSE. A null value throws when the method
        // reference is created.
        return (Boolean) new oc.c_2<>(value::equals,
                item.values().read(key, s -> identity(s)))
                .b(Boolean.FALSE);
    }

    private static String identity(String s) {
        return s;
    }
}
