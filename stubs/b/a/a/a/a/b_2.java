// Stands in for the bundled (obfuscated) e-mail validator the SDK calls; hands on to commons-validator.
package b.a.a.a.a;

import org.apache.commons.validator.routines.EmailValidator;

public final class b_2 {
    private final EmailValidator validator;

    private b_2(EmailValidator validator) {
        this.validator = validator;
    }

    public static b_2 a(boolean p0, boolean p1) {
        return new b_2(EmailValidator.getInstance(p0, p1));
    }

    public boolean a(String value) {
        return validator.isValid(value);
    }
}
