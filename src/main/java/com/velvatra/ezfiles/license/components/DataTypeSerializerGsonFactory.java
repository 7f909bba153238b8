/*
 * Builds the Gson used for license data. One factory picks the License subtype from an "@type"
 * field, and another swaps the ExtendedLicense and Catalog interfaces for their concrete classes.
 * Null fields are written out, and input JSON is read leniently.
 */
package com.velvatra.ezfiles.license.components;

import billing.service.Catalog;
import billing.service.ExtendedLicense;
import billing.service.License;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import com.velvatra.ezfiles.license.datatypes.LicenseByCoupon;
import com.velvatra.ezfiles.license.datatypes.LicensePurchasedImpl;
import com.velvatra.ezfiles.license.datatypes.ProductCatalogImpl;

public class DataTypeSerializerGsonFactory {
    public static Gson create() {
        // With this factory, {"@type":"LicensePurchased",...} read as a License yields an
        // ExtendedLicense, and the tag "com.velvatra.ezfiles.LicenseByCoupon" yields a
        // LicenseByCoupon; an unregistered tag makes the parse fail.
        RuntimeTypeAdapterFactory typeAdapterFactory =
                RuntimeTypeAdapterFactory.of(License.class, "@type");
        typeAdapterFactory.registerSubtype(ExtendedLicense.class, "LicensePurchased");
        typeAdapterFactory.registerSubtype(LicenseByCoupon.class, "com.velvatra.ezfiles.LicenseByCoupon");

        // maps the interface types to their concrete implementations
        TypeAdapterFactory typeAdapterFactory2 =
                new TypeAdapterFactory() {
                    @Override
                    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                        if(ExtendedLicense.class.equals(type.getRawType())) {
                            return (TypeAdapter<T>) gson.getAdapter(LicensePurchasedImpl.class);
                        }
                        if(Catalog.class.equals(type.getRawType())) {
                            return (TypeAdapter<T>) gson.getAdapter(ProductCatalogImpl.class);
                        }

                        // Returning null means this factory does not handle the type, so Gson asks
                        // its other factories.
                        return null;
                    }
                };

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapterFactory(typeAdapterFactory2);
        builder.registerTypeAdapterFactory(typeAdapterFactory);
        // Null fields are written as JSON null instead of being left out.
        builder.serializeNulls();
        builder.setLenient();

        return builder.create();
    }
}
