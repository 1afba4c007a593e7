package com.caltato.app;

import static com.caltato.app.Host.*;
import static org.junit.Assert.assertEquals;

import com.android.vending.billing.sgiap.IAPActivity;
import com.android.vending.billing.sgiap.Security;
import com.android.vending.billing.sgiap03.IabHelper;
import com.android.vending.billing.sgiap03.SkuDetails;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.nativeengine.ShadowIAPActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// IAPActivity run as the native game's activity: its statuses reach native statusChanged
@RunWith( RobolectricTestRunner.class )
public class BillingTest
{
    @Before
    public void setUp()
    {
        clearPurchase();
        ShadowIAPActivity.statuses.clear();
        IabHelper.sStoreProducts.clear();
        IabHelper.sStoreProducts.put( "a", new SkuDetails( "a", "0.99", "Alpha", "First" ) );
        Robolectric.setupActivity( IAPActivity.class );
        IAPActivity.IAPInit();
        idle( 0 );
    }

    @Test
    public void queryInfoDescribesOnlyTheProductsTheStoreKnows()
    {
        IAPActivity.IAPQueryInfo( "a,b" );
        idle( 0 );
        assertEquals( Arrays.asList( "iap/INITIALISED", "a:p:0.99:t:Alpha:d:First/DESCRIPTION" ), ShadowIAPActivity.statuses );
    }

    @Test
    public void onlyTheFirstPublicKeyIsKept()
    {
        Security.base64EncodedPublicKey = "";
        IAPActivity.IAPSetConfigParam( "publickey", "first" );
        IAPActivity.IAPSetConfigParam( "publickey", "second" );
        assertEquals( "first", Security.base64EncodedPublicKey );
    }

    @Test
    public void afterTerminateQueriesAndPurchasesGetNoAnswer()
    {
        IAPActivity.IAPTerminate();
        idle( 0 );
        IAPActivity.IAPQueryInfo( "a" );
        IAPActivity.IAPPurchase( "a" );
        idle( 0 );
        assertEquals( Arrays.asList( "iap/INITIALISED" ), ShadowIAPActivity.statuses );
    }
}
