/*
 * Implements LicenseJsonParser's fromJson with the Gson it is given, then runs Validator on the
 * result. A parsed object that breaks a constraint is rejected, with the violations as the
 * message.
 */
package com.velvatra.ezfiles.license.components;

import billing.service.LicenseParsingException;
import com.google.gson.Gson;

import validation.Validator;

import java.util.Set;

public class GsonLicenseParser extends LicenseJsonParser {

    private final Gson gson;
    private final Validator validator;

    public GsonLicenseParser(Gson gson) {
        this.gson = gson;
        this.validator = new Validator();
    }

    @Override
    protected <T> T fromJson(String json, Class<T> clazz) throws LicenseParsingException {
        try {
            T object = gson.fromJson(json, clazz);
            Set constraintViolations = this.validator.validate(object);
            if (constraintViolations.size() > 0) {
                String errorMessage = this.validator.buildErrorMessage(constraintViolations);
                throw new LicenseParsingException(errorMessage);
            }
            return object;
        } catch (RuntimeException e) {
            throw new LicenseParsingException(e);
        }
    }
}
