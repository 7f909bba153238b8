/*
 * Shows a form for adding or editing a saved FTP, SFTP, SMB or WebDAV server and starts a
 * connection with the entered settings. onAttach reads the fragment arguments and, in modify mode,
 * loads the saved DeviceInfo, so it must run before onCreateDialog, which inflates the form, hides
 * or shows sections per protocol and fills the fields. onStart attaches the OK handler, which
 * normalizes a pasted URL, validates the input, splits host from path and passes a fresh
 * DeviceInfo with a ConnectionCallback to the protocol's StorageProvider. Radio and checkbox
 * listeners write the shared flags activeMode, implicitTls, encrypted and anonymous, and connect
 * reads them. The neutral button reveals the extra option rows once.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.activity.MainESFileActivity;
import com.velvatra.ezfiles.cache2.DeviceInfo;
import com.velvatra.ezfiles.cache2.FileListCache;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.SftpFileHelper;
import com.velvatra.ezfiles.filesystem.StorageProvider;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.filesystem.StreamUtils;
import com.velvatra.ezfiles.listener.ConnectionCallback;
import com.velvatra.ezfiles.listener.ResultCallback;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.user.AppPrefs;
import com.velvatra.ezfiles.util.AssertUtils;
import com.velvatra.ezfiles.widget.CharsetAdapter;
import com.velvatra.ezfiles.widget.SmbVersionAdapter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the form state for one server entry; action decides whether a successful connection
 * registers a new location or refreshes the one at locationKey.
 */
public class ServerEditDialog extends DialogFragment {
    /**
     * Action codes read from the "action" argument; connect turns ADD into id -100 and MODIFY into
     * locationKey.
     */
    private static final int ACTION_ADD = 1;
    private static final int ACTION_MODIFY = 2;

    private int action;
    /**
     * Decides which form rows are shown and which DeviceInfo fields connect fills.
     */
    private StorageLocation serverType;
    /**
     * Index of the stored location; set only in modify mode.
     */
    private int locationKey;
    /**
     * Saved settings loaded in onAttach, only in modify mode; onCreateDialog reads it only when
     * action is ACTION_MODIFY.
     */
    private DeviceInfo serverConfig;
    /**
     * Optional prefill values; Bundle returns null for a missing string and 0 for a missing int,
     * so an absent host or display name leaves the field empty.
     */
    private String hostArg;
    private String displayNameArg;
    /**
     * Written into the port field when above 0, and also the fallback parsePort returns when the
     * field is not a number.
     */
    private int defaultPort;

    // input
    private EditText serverDomainInput;
    private EditText serverHostInput;
    private EditText serverPortInput;
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText displayNameInput;
    /**
     * Shows the key name; a click opens the file picker only after setupPrivateKeyPicker has run.
     */
    private TextView privateKeyView;
    private RadioButton encryptionNoRadio;
    private RadioButton encryptionUseRadio;
    private Spinner protocolSpinner;
    private Spinner charsetSpinner;

    // extend
    private boolean activeMode = false;
    private boolean implicitTls = false;
    private boolean encrypted = false;
    private boolean anonymous = false;
    /**
     * setPrivateKeyPath stores the saved value here, while readPrivateKeyFile stores the decoded
     * text of the chosen file; hasPrivateKey treats any non-empty value as a key.
     */
    private String privateKeyPath;
    /**
     * Set by showSecurityFields; until then the FTP encryption listeners leave the security row
     * alone, so the setChecked calls made while filling the form don't reveal it.
     */
    private boolean userInteracted;

    /**
     * Created in showProgress just before connect and dismissed from either callback result.
     */
    private ProgressDialog progressDialog;

    /**
     * Builds an edit-mode instance; no host, display_name or port argument is set, so onAttach
     * reads null, null and 0 for them.
     */
    public static ServerEditDialog newInstance(StorageVolume2 storageVolume2) {
        ServerEditDialog instance = new ServerEditDialog();

        Bundle args = new Bundle();
        args.putInt("action", ACTION_MODIFY);
        args.putSerializable("location", storageVolume2.getType());
        args.putInt("location_key", storageVolume2.getIndex());
        instance.setArguments(args);

        return instance;
    }

    /**
     * Runs before onCreateDialog, so serverType and serverConfig are ready when the form is built;
     * loadLocation needs the activity that super.onAttach has just attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle args = getArguments();
        action = args.getInt("action");
        hostArg = args.getString("host");
        displayNameArg = args.getString("display_name");
        defaultPort = args.getInt("port");
        serverType = (StorageLocation) args.getSerializable("location");
        if (action == ACTION_MODIFY) {
            locationKey = getArguments().getInt("location_key");
            serverConfig = loadLocation(serverType, locationKey);
        }
    }

    /**
     * Asks the StorageProvider for this type to build the saved DeviceInfo stored under key.
     */
    DeviceInfo loadLocation(StorageLocation type, int key) {
        return StorageProvider.forProtocol(getActivity(), type).createLoader(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Maps the server type to the dialog title string; any type not listed returns 0.
     */
    int getTitleResource() {
        switch (serverType) {
            case FTP:
                return R.string.la;
            case SFTP:
                return R.string.lv;
            case SMB:
                return R.string.lw;
            case WEBDAV:
                return R.string.m4;
        }
        return 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive and negative buttons get null listeners here; onStart replaces the positive
        // one, so a failed validation leaves the dialog open.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View rootView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_server_edit, null);
        serverDomainInput = (EditText) rootView.findViewById(R.id.server_domain);
        serverHostInput = (EditText) rootView.findViewById(R.id.server_host);
        serverPortInput = (EditText) rootView.findViewById(R.id.server_port);
        usernameInput = (EditText) rootView.findViewById(R.id.server_username);
        passwordInput = (EditText) rootView.findViewById(R.id.server_password);
        displayNameInput = (EditText) rootView.findViewById(R.id.server_display);
        privateKeyView = (TextView) rootView.findViewById(R.id.server_private_key);
        encryptionNoRadio = (RadioButton) rootView.findViewById(R.id.server_encryption_no);
        encryptionUseRadio = (RadioButton) rootView.findViewById(R.id.server_encryption_use);
        protocolSpinner = (Spinner) rootView.findViewById(R.id.server_protocol);
        charsetSpinner = (Spinner) rootView.findViewById(R.id.server_charset);

        // Focus starts on the host field and moves to the username when an SMB host is prefilled.
        serverHostInput.requestFocus();
        // In modify mode a saved port above 0 later overwrites this value.
        if (defaultPort > 0) {
            serverPortInput.setText(String.valueOf(defaultPort));
        }

        // Controls the neutral "more" button; it turns false only when a saved display name is
        // shown for a type isExtendedProtocol rejects, which of the four types is WEBDAV alone.
        boolean showMore = true;

        // SMB hides the port row until the neutral button reveals it, and fills the protocol
        // spinner with SmbVersionAdapter.
        if (serverType == StorageLocation.SMB) {
            if (hostArg != null) {
                serverHostInput.setText(hostArg);
                usernameInput.requestFocus();
            }
            if (displayNameArg != null) {
                displayNameInput.setText(displayNameArg);
                rootView.findViewById(R.id.server_layout_diaplay).setVisibility(View.VISIBLE);
            }
            rootView.findViewById(R.id.server_layout_port).setVisibility(View.GONE);
            serverHostInput.setHint(R.string.f5);
            protocolSpinner.setAdapter(new SmbVersionAdapter(getActivity()));
        }

        // Each FTP radio pair writes one flag from both listeners, so the checked radio decides
        // the value: checking passive fires active(false), giving activeMode false, and
        // passive(true), giving !true, which is false again.
        if (serverType == StorageLocation.FTP) {
            charsetSpinner.setAdapter(new CharsetAdapter(getActivity()));
            ((RadioButton) rootView.findViewById(R.id.server_mode_active)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                    activeMode = z;
                }
            });
            ((RadioButton) rootView.findViewById(R.id.server_mode_passive)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                    activeMode = !z;
                }
            });
            ((RadioButton) rootView.findViewById(R.id.server_mode_implicit)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                    implicitTls = z;
                }
            });
            ((RadioButton) rootView.findViewById(R.id.server_mode_explicit)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                    implicitTls = !z;
                }
            });
            encryptionNoRadio.setText(R.string.jy);
            encryptionUseRadio.setText(R.string.jz);
            // Set before the encryption listeners are attached, so this setEncryptionChecked call
            // fires no listener.
            encrypted = false;
            setEncryptionChecked(encrypted);
            // The security row changes only after userInteracted is true; setChecked calls made
            // while filling a saved entry update encrypted but not the layout.
            encryptionNoRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                    encrypted = !z;
                    if (userInteracted) {
                        if (!encrypted) {
                            rootView.findViewById(R.id.server_layout_security).setVisibility(View.GONE);
                        }
                    }
                }
            });

            encryptionUseRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                    encrypted  = z;
                    if (userInteracted) {
                        if (encrypted) {
                            rootView.findViewById(R.id.server_layout_security).setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        } else if (serverType == StorageLocation.WEBDAV) {
            serverHostInput.setHint(R.string.f6);
            encryptionNoRadio.setText(R.string.kf);
            encryptionUseRadio.setText(R.string.kg);
            encrypted = true;
            setEncryptionChecked(encrypted);
            encryptionNoRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                    encrypted = !z;
                    // parsePort falls back to defaultPort for a blank or non-numeric field, so a
                    // blank field with defaultPort 443 also switches to 80.
                    if (!encrypted && parsePort() == 443) {
                        serverPortInput.setText("80");
                    }
                }
            });
            encryptionUseRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                    encrypted = z;
                    if (encrypted && parsePort() == 80) {
                        serverPortInput.setText("443");
                    }
                }
            });
            // Anonymous login is hidden for WebDAV; SFTP hides both the anonymous and encryption
            // rows, and the final branch, which SMB reaches, hides only encryption.
            rootView.findViewById(R.id.server_layout_anonymous).setVisibility(View.GONE);
        } else if (serverType == StorageLocation.SFTP) {
            rootView.findViewById(R.id.server_layout_anonymous).setVisibility(View.GONE);
            rootView.findViewById(R.id.server_layout_encryption).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.server_layout_encryption).setVisibility(View.GONE);
        }

        // Checking the box disables the credential fields but keeps their text; the OK handler
        // then sends "anonymous" with an empty password instead.
        CheckBox anonymousInput = (CheckBox) rootView.findViewById(R.id.server_anonymous);
        anonymousInput.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                anonymous = isChecked;
                usernameInput.setEnabled(!isChecked);
                passwordInput.setEnabled(!isChecked);
            }
        });

        // Prefill maps DeviceInfo fields to inputs: label to domain, path plus subtitle to host,
        // summary to username, iconUri to password, category to display name, position to port;
        // connect writes them back the same way.
        if (action == ACTION_MODIFY) {
            serverDomainInput.setText(serverConfig.getLabel());
            if (!TextUtils.isEmpty(serverConfig.getLabel())) {
                rootView.findViewById(R.id.server_layout_domain).setVisibility(View.VISIBLE);
            }
            // The saved path is appended to the host so the split in the OK handler recovers it,
            // e.g. path "nas" and subtitle "/docs" become "nas/docs".
            String path = !TextUtils.isEmpty(serverConfig.getSubtitle()) ? serverConfig.getPath() + serverConfig.getSubtitle() : serverConfig.getPath();
            serverHostInput.setText(path);
            usernameInput.setText(serverConfig.getSummary());
            passwordInput.setText(serverConfig.getIconUri());
            // The display name row opens only when the saved name differs from the host text,
            // since OK fills a blank name with the host anyway.
            if (!TextUtils.isEmpty(serverConfig.getCategory()) && !serverConfig.getCategory().equals(path)) {
                displayNameInput.setText(serverConfig.getCategory());
                rootView.findViewById(R.id.server_layout_diaplay).setVisibility(View.VISIBLE);
                // The display name is already shown, so only protocols with extra options keep the "more" button
                showMore = isExtendedProtocol(serverType);
            }

            if (serverConfig.getPosition() > 0) {
                serverPortInput.setText(String.valueOf(serverConfig.getPosition()));
            }

            // A saved "anonymous" user with an empty password is shown as the checked box;
            // checking it fires the listener, which sets anonymous and disables the credential
            // fields.
            if (serverType != StorageLocation.WEBDAV && "anonymous".equals(serverConfig.getSummary()) && TextUtils.isEmpty(serverConfig.getIconUri())) {
                usernameInput.setText("");
                passwordInput.setText("");
                anonymousInput.setChecked(true);
            }

            // Checking these radios fires their listeners, so activeMode and implicitTls follow
            // the saved isEnabled and isVisible, and setEncryptionChecked does the same for
            // encrypted.
            if (serverType == StorageLocation.FTP) {
                ((RadioButton) rootView.findViewById(R.id.server_mode_active)).setChecked(serverConfig.isEnabled());
                ((RadioButton) rootView.findViewById(R.id.server_mode_passive)).setChecked(!serverConfig.isEnabled());
                ((RadioButton) rootView.findViewById(R.id.server_mode_implicit)).setChecked(serverConfig.isVisible());
                ((RadioButton) rootView.findViewById(R.id.server_mode_explicit)).setChecked(!serverConfig.isVisible());
                selectCharset(charsetSpinner, serverConfig.getHeading());
                setEncryptionChecked(serverConfig.isSelected());
            } else if (serverType == StorageLocation.WEBDAV) {
                setEncryptionChecked(serverConfig.isSelected());
            } else if (serverType == StorageLocation.SFTP) {
                // The key row is shown up front only when a key is saved; otherwise the neutral
                // button reveals it.
                if (serverConfig.getMimeType() != null) {
                    setupPrivateKeyPicker(rootView);
                    setPrivateKeyPath(serverConfig.getMimeType());
                }
            } else if (serverType == StorageLocation.SMB) {
                // An unknown or null saved version falls back to the first spinner entry.
                selectProtocol(protocolSpinner, serverConfig.getDescription());
            }
        }

        builder.setView(rootView);
        builder.setTitle(getTitleResource());
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        if (showMore) {
            builder.setNeutralButton(R.string.n2, null);
        }

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Buttons exist only once the dialog has been created, which is why the listeners are
        // attached here and not in onCreateDialog.
        final AlertDialog alertDialog = (AlertDialog) getDialog();

        if (alertDialog != null) {
            Button connectButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            connectButton.setOnClickListener(new ViewClickListener() {
                @Override
                public void onViewClick(View v) {
                    // Runs first so a URL pasted into the host field is split into host, path,
                    // port and scheme before the fields are read.
                    applyUrlInput();

                    String domain = serverDomainInput.getText().toString().trim();
                    String host = serverHostInput.getText().toString().trim();
                    String displayName = displayNameInput.getText().toString().trim();
                    String username = usernameInput.getText().toString().trim();
                    String password = passwordInput.getText().toString();

                    if (anonymous) {
                        username = "anonymous";
                        password = "";
                    }

                    if (!validateInputs(host, username, password, anonymous)) {
                        return;
                    }

                    // A blank port field leaves port at 0; connect stores that 0 as the position.
                    int port = 0;
                    String s_port = serverPortInput.getText().toString().trim();
                    if (!TextUtils.isEmpty(s_port)) {
                        port = parsePort();
                    }
                    String charsetName = null;
                    String keyPath = null;
                    String version = null;
                    if (serverType == StorageLocation.WEBDAV) {
                    } else if (serverType == StorageLocation.FTP) {
                        charsetName = selectedCharset();
                    } else if (serverType == StorageLocation.SFTP) {
                        keyPath = getPrivateKeyPath();
                    } else if (serverType == StorageLocation.SMB) {
                        version = selectedProtocol();
                    }

                    // The blank display name takes the host before the leading "//" is stripped
                    // and the path split off, so it keeps the full text, e.g. "//nas/docs".
                    if (TextUtils.isEmpty(displayName)) {
                        displayName = host;
                    }

                    // Example: "//nas/docs/x" loses "//", then splits at the first slash into host
                    // "nas" and path "/docs/x", which PathUtils.normalizePath then processes.
                    host = stripDoubleSlash(host);

                    String path = null;
                    if (host.contains("/")) {
                        int i = host.indexOf("/");
                        path = host.substring(i);
                        host = host.substring(0, i);
                        if (path != null) {
                            path = PathUtils.normalizePath(path);
                        }
                    }

                    // The progress spinner stays up until the callback reports an error or
                    // success.
                    showProgress();

                    connect(domain, host, port, username, password, path, displayName, activeMode, implicitTls, encrypted, charsetName, keyPath, version);
                }

                // Rewrites the host and port fields from a URL typed into the host field, and
                // clamps an oversized port.
                private void applyUrlInput() {
                    String host = serverHostInput.getText().toString().trim();
                    // Here defaultPort is a local flag, true when the port field is blank.
                    boolean defaultPort = TextUtils.isEmpty(serverPortInput.getText().toString().trim());
                    int port = 0;
                    if (!defaultPort) {
                        port = parsePort();
                        // Ports above 65535 are clamped to 65535 and written back, so the value
                        // parsed again in onViewClick is the clamped one.
                        if (port > 65535) {
                            port = 65535;
                            serverPortInput.setText(String.valueOf(port));
                        }
                    }

                    if (serverType == StorageLocation.WEBDAV) {
                        if (host.startsWith("http")) {
                            Uri uri = Uri.parse(host);
                            String scheme = uri.getScheme();
                            String path = uri.getPath();
                            int port_url = uri.getPort();
                            boolean schemeMatched = false;
                            // With no port in the URL, the adjusted port is not written back here;
                            // setEncryptionChecked(false) still fires the WebDAV listener, which
                            // turns a field reading 443 into 80.
                            if ("http".equals(scheme)) {
                                if (port == 443) {
                                    port = 80;
                                }
                                encrypted = false;
                                schemeMatched = true;
                            } else if ("https".equals(scheme)) {
                                if (port == 80) {
                                    port = 443;
                                }
                                encrypted = true;
                                schemeMatched = true;
                            }
                            // The host field is rewritten when the URL carries a port or a known scheme
                            boolean valid = true;
                            if (port_url > 0) {
                                port = port_url;
                            } else {
                                valid = schemeMatched;
                            }
                            if (valid) {
                                // Scheme and port are dropped from the host text, which keeps only
                                // the URL host and path.
                                host = uri.getHost() + path;
                                serverHostInput.setText(host);
                                setEncryptionChecked(encrypted);
                                if (port_url > 0) {
                                    serverPortInput.setText(String.valueOf(port));
                                }
                            }
                        }
                    } else if (serverType == StorageLocation.FTP || serverType == StorageLocation.SMB) {
                        String scheme = serverType == StorageLocation.FTP ? "ftp" : "smb";
                        if (host.startsWith(scheme + "://")) {
                            Uri uri = Uri.parse(host);
                            String path = uri.getPath();
                            int port_url = uri.getPort();
                            boolean schemeMatched = scheme.equals(uri.getScheme());
                            boolean valid = true;
                            if (port_url > 0) {
                                port = port_url;
                            } else {
                                valid = schemeMatched;
                            }
                            if (valid) {
                                host = uri.getHost() + path;
                                serverHostInput.setText(host);
                                if (port_url > 0) {
                                    serverPortInput.setText(String.valueOf(port));
                                }
                            }
                        }
                    }
                }

                // Rules: host is always required; without anonymous a username is required, and an
                // empty password is accepted only for SFTP with a key, for the username "guest" in
                // any case, or for SMB. Each failure shows its own toast and stops the connect.
                private boolean validateInputs(String host, String username, String password, boolean anonymous) {
                    if (TextUtils.isEmpty(host)) {
                        Toast.makeText(getContext(), R.string.gm, Toast.LENGTH_LONG).show();
                        return false;
                    }

                    if (!anonymous) {
                        if (TextUtils.isEmpty(username)) {
                            Toast.makeText(getContext(), R.string.ko, Toast.LENGTH_LONG).show();
                            return false;
                        }

                        if (TextUtils.isEmpty(password) && !(serverType == StorageLocation.SFTP && hasPrivateKey()) && !"guest".equalsIgnoreCase(username) && serverType != StorageLocation.SMB) {
                            Toast.makeText(getContext(), R.string.ha, Toast.LENGTH_LONG).show();
                            return false;
                        }
                    }

                    return true;
                }
            });
            // The extra rows are revealed once; the button hides itself after the first click.
            final Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            neutralButton.setOnClickListener(new ViewClickListener() {
                @Override
                public void onViewClick(View v) {
                    showSecurityFields(getDialog().findViewById(R.id.root_view));
                    neutralButton.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Shown before connect; each callback result calls dismissProgress.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.f9));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    /**
     * If dismiss throws IllegalArgumentException the exception is ignored and progressDialog keeps
     * its reference.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Builds a DeviceInfo from the form values and starts the load with this type's
     * StorageProvider; results arrive through the callback below.
     */
    private void connect(String domain, String host, int port, String username, String password,
                         String path, String displayName, boolean activeMode, boolean implicitTls, boolean encrypted,
                         String charsetName, String keyPath, String version) {
        ConnectionCallback callback = new ConnectionCallback() {
            @Override
            public void onConnecting(StorageLocation type) {
            }

            @Override
            public void onError(StorageLocation type, String host, int port, String path, String msg) {
                dismissProgress();
                if (isAdded()) {
                    String actualHost = host;
                    if (port > 0) {
                        actualHost = host + ":" + port;
                    }
                    String text = getString(R.string.o8, actualHost, path);
                    // Debug mode appends the raw error message to the toast.
                    if (AppPrefs.isDebugMode(getActivity()) && !TextUtils.isEmpty(msg)) {
                        text += " : " + msg;
                    }
                    Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSuccess(StorageLocation type, int locationKey) {
                dismissProgress();
                if (action == ACTION_ADD) {
                    if (getActivity() instanceof MainESFileActivity) {
                        ((MainESFileActivity) getActivity()).getLocationManager().onLocationAdded(type, locationKey);
                    }
                    if (serverType == StorageLocation.SMB) {
                        FragmentManager fragmentManager = getFragmentManager();
                        if (fragmentManager != null) {
                            Fragment activityFragment = fragmentManager.findFragmentByTag("chooseSmb");
                            if (activityFragment != null) {
                                ((DialogFragment) activityFragment).dismissAllowingStateLoss();
                            }
                        }
                    }
                } else if (action == ACTION_MODIFY) {
                    FileListCache.getInstance().clearEntries();
                    if (getTargetFragment() instanceof ResultCallback) {
                        ((ResultCallback) getTargetFragment()).onLocationRefreshed(type, locationKey);
                    }
                }
                dismissAllowingStateLoss();
            }
        };

        // -100 for an add, the stored key for an edit, -1 for any other action value.
        int id;
        if (action == ACTION_ADD) {
            id = -100;
        } else if (action == ACTION_MODIFY) {
            id = locationKey;
        } else {
            id = -1;
        }

        // Field mapping mirrors the prefill in onCreateDialog, so an edited entry reloads into the
        // same inputs.
        DeviceInfo config = new DeviceInfo();
        config.setLabel(domain);
        config.setPath(host);
        config.setPosition(port);
        config.setSummary(username);
        config.setIconUri(password);
        config.setSubtitle(path);
        config.setCategory(displayName);

        if (serverType == StorageLocation.SMB) {
            if (TextUtils.isEmpty(domain)) {
                // username contains domain
                int i = username.indexOf('\\');
                if (i > 0) {
                    config.setLabel(username.substring(0, i));
                    config.setSummary(username.substring(i + 1));
                }
            }
            config.setDescription(version);
        } else if (serverType == StorageLocation.FTP) {
            // Same flag-to-field mapping the FTP prefill reads: isEnabled for active mode,
            // isVisible for implicit TLS, heading for charset, isSelected for encryption.
            config.setEnabled(activeMode);
            config.setVisible(implicitTls);
            config.setHeading(charsetName);
            config.setSelected(encrypted);
        } else if (serverType == StorageLocation.SFTP) {
            config.setMimeType(keyPath);
        } else if (serverType == StorageLocation.WEBDAV){
            // For WebDAV, expanded is set to the same value as encrypted.
            config.setSelected(encrypted);
            if (encrypted) {
                config.setExpanded(true);
            } else {
                config.setExpanded(false);
            }
        }
        StorageProvider.forProtocol(getActivity(), serverType)
                .startLoad(id, config, callback, true);
    }

    /**
     * Sets both radios; once their listeners are attached this also updates encrypted through
     * them. It must not run before onCreateDialog has found the radio views.
     */
    private void setEncryptionChecked(boolean encrypted) {
        if (encryptionUseRadio == null) {
            AssertUtils.failUnreachable();
        } else {
            encryptionNoRadio.setChecked(!encrypted);
            encryptionUseRadio.setChecked(encrypted);
        }
    }

    /**
     * Looks up the saved name among the built charset list; null or a name not in the list selects
     * index 0.
     */
    private void selectCharset(Spinner spinner, String value) {
        int defaultCharset = 0;
        if (value != null) {
            CharsetAdapter.CharsetItem defaultItem = CharsetAdapter.CharsetItem.fromName(value);
            defaultCharset = CharsetAdapter.buildCharsets(getContext()).indexOf(defaultItem);
            if (defaultCharset < 0) {
                defaultCharset = 0;
            }
        }
        spinner.setSelection(defaultCharset);
    }

    /**
     * Same lookup for SMB versions; a version not in the list returns index -1, which becomes 0.
     */
    private void selectProtocol(Spinner spinner, String value) {
        int defaultProtocol = 0;
        if (value != null) {
            SmbVersionAdapter.SmbVersionItem defaultItem = SmbVersionAdapter.SmbVersionItem.fromVersion(value);
            defaultProtocol = SmbVersionAdapter.buildVersions(getContext()).indexOf(defaultItem);
            if (defaultProtocol < 0) {
                defaultProtocol = 0;
            }
        }
        spinner.setSelection(defaultProtocol);
    }

    /**
     * The view shows what SftpFileHelper.parseKeyHeader returns for the value, while the raw value
     * is kept for connect.
     */
    private void setPrivateKeyPath(String absolutePath) {
        String keyName = SftpFileHelper.parseKeyHeader(absolutePath);
        privateKeyView.setText(keyName);
        privateKeyPath = absolutePath;
    }

    /**
     * Returns null when the spinner has no selection.
     */
    private String selectedCharset() {
        CharsetAdapter.CharsetItem item = (CharsetAdapter.CharsetItem) charsetSpinner.getSelectedItem();
        return item == null ? null : item.getCharsetName();
    }

    private String selectedProtocol() {
        SmbVersionAdapter.SmbVersionItem item = (SmbVersionAdapter.SmbVersionItem) protocolSpinner.getSelectedItem();
        return item == null ? null : item.getVersion();
    }

    private String getPrivateKeyPath() {
        return privateKeyPath;
    }

    /**
     * Reads the whole chosen file, sized by item.getSize cast to int, and stores its UTF-8 text as
     * privateKeyPath. A read error clears the key and the label; the stream is closed in every
     * case.
     */
    private void readPrivateKeyFile(FileSession session, FileItem item) {
        InputStream inputStream = null;
        try {
            try {
                inputStream = session.openInputStream(item, 0L);
                byte[] data = StreamUtils.readBytes(inputStream, (int) item.getSize());
                privateKeyPath = new String(data, "UTF-8");
            } catch (IOException | FileException e) {
                privateKeyPath = null;
            }
        } finally {
            if (inputStream != null) {
                StreamUtils.closeQuietly(inputStream);
            }
        }
        if (privateKeyPath != null) {
            privateKeyView.setText(item.getName());
        } else {
            privateKeyView.setText("");
        }
    }

    /**
     * Shows the key row and makes the label open a file chooser: confirming a file reads it, the
     * neutral choice clears the key and cancel keeps the current one. It can run twice, from the
     * prefill and from the neutral button; the second run replaces the click listener.
     */
    private void setupPrivateKeyPicker(View rootView) {
        rootView.findViewById(R.id.server_layout_private_key).setVisibility(View.VISIBLE);
        privateKeyView.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager == null) {
                    return;
                }
                ChoosePathDialog dialog = ChoosePathDialog.newExtractInstance();
                dialog.setListener(new ChoosePathDialog.ChoosePathListener() {
                    @Override
                    public void onConfirm(FileSession env, FileItem path) {
                        if (path != null) {
                            readPrivateKeyFile(env, path);
                        }
                    }

                    @Override
                    public void onCancel2() {
                    }

                    @Override
                    public void onNeutralClick() {
                        clearPrivateKey();
                    }
                });
                dialog.show(fragmentManager, "choose_key");
            }
        });
    }

    /**
     * Empties both the label and the stored key, so hasPrivateKey becomes false and SFTP again
     * needs a password.
     */
    private void clearPrivateKey() {
        privateKeyView.setText("");
        privateKeyPath = null;
    }

    /**
     * userInteracted is set first so later FTP encryption toggles show or hide the security row;
     * for FTP that row starts matching the current encrypted value. The display name row opens for
     * every type, WebDAV included.
     */
    private void showSecurityFields(View rootView) {
        userInteracted = true;
        if (isExtendedProtocol(serverType)) {
            if (serverType == StorageLocation.FTP) {
                rootView.findViewById(R.id.server_layout_mode).setVisibility(View.VISIBLE);
                if (encrypted) {
                    rootView.findViewById(R.id.server_layout_security).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.server_layout_security).setVisibility(View.GONE);
                }
                rootView.findViewById(R.id.server_layout_encoding).setVisibility(View.VISIBLE);
            } else if (serverType == StorageLocation.SMB) {
                rootView.findViewById(R.id.server_layout_domain).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.server_layout_port).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.server_layout_protocol).setVisibility(View.VISIBLE);
            } else if (serverType == StorageLocation.SFTP) {
                setupPrivateKeyPicker(rootView);
            }
        }
        rootView.findViewById(R.id.server_layout_diaplay).setVisibility(View.VISIBLE);
    }

    private boolean hasPrivateKey() {
        return !TextUtils.isEmpty(privateKeyPath);
    }

    /**
     * Any text Integer.parseInt rejects, including blank text or a number beyond int range,
     * returns defaultPort; "99999" parses as 99999 and applyUrlInput clamps it to 65535.
     */
    private int parsePort() {
        int port = 0;
        try {
            port = Integer.parseInt(serverPortInput.getText().toString().trim());
        } catch (NumberFormatException ignored) {
            port = defaultPort;
        }
        return port;
    }

    /**
     * Removes one leading "//", so "//nas" becomes "nas" while "////nas" becomes "//nas"; null
     * passes through.
     */
    private String stripDoubleSlash(String host) {
        if (host != null) {
            if (host.startsWith("//")) {
                host = host.substring(2);
            }
        }
        return host;
    }

    /**
     * True for the types with extra rows behind the neutral button: FTP, SMB and SFTP, not WEBDAV.
     */
    private boolean isExtendedProtocol(StorageLocation type) {
        return type == StorageLocation.FTP || type == StorageLocation.SMB || type == StorageLocation.SFTP;
    }
}
