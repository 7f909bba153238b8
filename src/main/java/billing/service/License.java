package billing.service;

import com.telralix.utilsone.inapppurchase.billing.datatypes.LicenseState;
import com.telralix.utilsone.inapppurchase.billing.datatypes.SkuId;
import com.telralix.utilsone.inapppurchase.billing.datatypes.SkuType;

import java.util.Date;

/**
 * A license issued by the license server for one product and one device (the licensee id).
 */
public interface License {
    String getLicenseeId();

    SkuId getProductId();

    SkuType getProductType();

    String getProductCategory();

    LicenseState getLicenseState();

    Date getExpiryTime();
}
