package billing.service;

/**
 * The product catalog of the license server (its concrete form is chosen by the JSON reader).
 */
public interface Catalog {
}
