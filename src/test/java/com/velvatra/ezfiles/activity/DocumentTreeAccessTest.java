package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.dialog.GuideDocumentTreeDialog;
import com.velvatra.ezfiles.filesystem.SafUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Issue 15, job 8: SD card access through a granted document tree. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTreeAccessTest {

    @Test
    public void guideOpensTheTreePickerAndTheGrantedTreeIsKept() throws Exception {
        FolderScreen screen = new FolderScreen("Writable here", "a.txt").open();
        MainESFileActivity main = screen.main;
        // main storage is writable: opening it asks for no tree
        assertNull(main.getSupportFragmentManager().findFragmentByTag("document_tree"));

        // the SD card cannot be written directly: the list asks for its tree (BaseFileFragment.requestSdcardAccess)
        StorageVolume2 card = StorageVolume2.sdCard;
        main.openLocation(3, card, false, true);
        AppLauncher.idle();
        DialogFragment guide = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("document_tree");
        assertTrue(guide instanceof GuideDocumentTreeDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((AlertDialog) guide.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();

        // the system's tree picker: the user chooses the card's root
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        String uuid = LocalManager.getInstance().getLocationUuid(card);
        String volumeId = !TextUtils.isEmpty(uuid) ? uuid : new File(card.getPath()).getAbsolutePath().split("/")[2];
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", volumeId + ":");
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        AppLauncher.idle();

        // the grant is kept and read back for the card
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.qb), ShadowToast.getTextOfLatestToast());
        assertTrue(SafUtils.isRootAccessible(main, card));
        assertEquals(tree.toString(), SafUtils.getRootUriString(main, card));
        assertFalse(com.velvatra.ezfiles.filesystem.DocumentFileSystem.needsSdcardAccess(main, card));
    }
}
