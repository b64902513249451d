package org.dralevik.backbeat.validation;


/**
 * Claims or rejects a result as a correct, complete instance of an internal form.
 */
public interface Validator {

    public Object validate(Object inObject) throws ValidationException;
}
