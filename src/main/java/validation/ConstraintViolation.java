/*
 * Holds one failed check: the field or class name, the value that was tested and the validator
 * that rejected it. toString gives "ValidatorSimpleName(name = value)".
 */
package validation;

import javax.validation.ConstraintValidator;

/**
 * 제약 조건 위반 객체
 */
public class ConstraintViolation {
    String name;
    Object value;
    ConstraintValidator constraint;

    public ConstraintViolation(String name, Object value, ConstraintValidator constraint) {
        this.name = name;
        this.value = value;
        this.constraint = constraint;
    }

    @Override
    public String toString() {
        return constraint.getClass().getSimpleName() + "(" + name + " = " + value + ")";
    }
}
