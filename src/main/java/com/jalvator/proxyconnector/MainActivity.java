/*
 * Screen for editing and launching a proxy connection. onCreate binds the views and loads the
 * saved proxy and configuration from ProxyStore. It then fills the spinners and attaches listeners
 * and worker threads that are given this activity. refreshUi copies the current proxy and settings
 * back into the views on every resume. Starting goes through startProxy, which may first detour
 * through the system VPN consent screen and resume in onActivityResult. While started, the
 * activity is registered with ProxyConfig and repaints itself whenever the connection status
 * changes.
 */
package com.jalvator.proxyconnector;

import storage.ProxyStore;

import app.proxy.ui.ConnectingUiTask;
import app.proxy.ui.FieldFocusListener;
import app.proxy.ui.MainActivityClickListener;
import app.proxy.ui.ProxyStartThread;
import app.proxy.ui.ProxyWorkerThread;
import app.proxy.ui.SettingsCheckListener;

import android.content.Intent;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.Gson;
import com.jalvator.proxyconnector.config.ProxyConfig;
import com.jalvator.proxyconnector.model.Configuration;
import com.jalvator.proxyconnector.model.Proxy;

import base.BaseActivity;
import base.DelegateContextListener;
import base.DelegateStateSaver;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The main ProxyConnector's Activity.
 */
public class MainActivity extends BaseActivity implements IProxyChangedCallback {
    /**
     * Request code for the VPN consent screen; onActivityResult resumes a start only when it sees
     * this code together with RESULT_OK.
     */
    private static final int REQUEST_VPN_PERMISSION = 113;

    public final Gson gson = new Gson();

    /**
     * Proxy shown in the fields. It is also parked here while the consent screen is open, so the
     * start can be retried with it afterwards.
     */
    public Proxy currentProxy;

    public Configuration configuration;

    /**
     * Views are held in public fields, which leaves them reachable from the listener and thread
     * classes in other packages that are constructed with this activity.
     */
    public TextView statusText;
    public EditText addressField, portField, usernameField, passwordField;
    public AppCompatSpinner protocolSpinner, optionSpinner;
    public TextView helpLink, privacyLink, termsLink;
    public SwitchMaterial autoStartSwitch, checkLiveSwitch;
    public TextView advertisementText;
    public MaterialCardView addressCard, portCard, usernameCard, passwordCard, connectCard;
    public TextView titleText, labelAddress, labelPort, labelUsername, labelPassword, hintText;

    public boolean busy = false;

    /**
     * Both hooks are registered in the constructor because saved-state providers and
     * context-available listeners must already be in place when onCreate restores state and fires
     * those listeners.
     */
    public MainActivity() {
        // Saved state and context hooks of the compat delegate
        getSavedStateRegistry().registerSavedStateProvider("androidx:appcompat", new DelegateStateSaver(this));
        addOnContextAvailableListener(new DelegateContextListener(this));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A denied consent falls through silently: no start is attempted and the status stays as
        // it was.
        if (requestCode == REQUEST_VPN_PERMISSION && resultCode == RESULT_OK) {
            startProxy(currentProxy);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Components initialize
        statusText = findViewById(R.id.tvStatus);
        addressField = findViewById(R.id.etAddress);
        portField = findViewById(R.id.etPort);
        usernameField = findViewById(R.id.etUsername);
        passwordField = findViewById(R.id.etPassword);
        protocolSpinner = findViewById(R.id.spProtocol);
        optionSpinner = findViewById(R.id.spOption);
        helpLink = findViewById(R.id.tvHelp);
        privacyLink = findViewById(R.id.tvPrivacy);
        termsLink = findViewById(R.id.tvTerms);
        autoStartSwitch = findViewById(R.id.scAuto);
        checkLiveSwitch = findViewById(R.id.scCheck);
        advertisementText = findViewById(R.id.tvAdvertisement);
        addressCard = findViewById(R.id.cardAddress);
        portCard = findViewById(R.id.cardPort);
        usernameCard = findViewById(R.id.cardUsername);
        passwordCard = findViewById(R.id.cardPassword);
        connectCard = findViewById(R.id.cardConnect);
        titleText = findViewById(R.id.tvTitle);
        labelAddress = findViewById(R.id.tvAddress);
        labelPort = findViewById(R.id.tvPort);
        labelUsername = findViewById(R.id.tvUsername);
        labelPassword = findViewById(R.id.tvPassword);
        hintText = findViewById(R.id.tvHint);

        // Saved proxy and configuration
        currentProxy = ProxyStore.getProxy(this);
        configuration = ProxyStore.getConfiguration(this);

        // Started before the spinners and listeners below are set up, so this thread runs
        // alongside that setup rather than after it.
        new ProxyWorkerThread(this, 4).start();

        // Protocol spinner
        List<String> protocols = Arrays.asList("http", "https", "socks4", "socks5");
        ArrayAdapter<String> protocolSpinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, protocols);
        protocolSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        protocolSpinner.setAdapter(protocolSpinnerAdapter);

        // Option spinner
        ArrayAdapter<String> optionSpinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, Collections.singletonList(this.getString(R.string.free)));
        optionSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        optionSpinner.setAdapter(optionSpinnerAdapter);

        // Advertisement text
        advertisementText.setText(configuration.getAdvertisement());

        // Listeners
        addressField.setOnFocusChangeListener(new FieldFocusListener(this, 0));
        portField.setOnFocusChangeListener(new FieldFocusListener(this, 1));
        usernameField.setOnFocusChangeListener(new FieldFocusListener(this, 2));
        passwordField.setOnFocusChangeListener(new FieldFocusListener(this, 3));
        helpLink.setOnClickListener(new MainActivityClickListener(this, 0));
        privacyLink.setOnClickListener(new MainActivityClickListener(this, 3));
        termsLink.setOnClickListener(new MainActivityClickListener(this, 2));
        autoStartSwitch.setOnCheckedChangeListener(new SettingsCheckListener(this, 0));
        checkLiveSwitch.setOnCheckedChangeListener(new SettingsCheckListener(this, 1));
        connectCard.setOnClickListener(new MainActivityClickListener(this, 1));

        // These two worker threads start only after every listener is attached.
        new ProxyWorkerThread(this, 3).start();
        new ProxyWorkerThread(this, 2).start();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Repainting on every resume picks up a status that changed while no callback was
        // registered, since registration only lasts from onStart to onStop.
        refreshUi();
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Paired with the removal in onStop, so ProxyConfig holds this activity only while it is
        // started.
        ProxyConfig.addProxyChangedCallback(this);
    }

    @Override
    public final void onStatusChanged(boolean isStart) {
        // On a start the proxy is read again from ProxyStore; on a stop the one already held is
        // kept.
        if (isStart) {
            currentProxy = ProxyStore.getProxy(this);
        }

        // runOnUiThread lets this callback arrive on any thread, since the views may only be
        // touched on the main thread.
        runOnUiThread(new ConnectingUiTask(this, 1));
    }

    @Override
    public final void onStop() {
        super.onStop();

        ProxyConfig.removeProxyChangedCallback(this);
    }

    public final void startProxy(Proxy proxy) {
        // VpnService.prepare returns an Intent only when the user has not yet consented; null
        // means the VPN may be started at once.
        Intent vpnIntent = VpnService.prepare(this);
        if (vpnIntent != null) {
            // The start is abandoned here and replayed from onActivityResult with the stored proxy
            // once consent is granted.
            startActivityForResult(vpnIntent, REQUEST_VPN_PERMISSION);
            currentProxy = proxy;
            return;
        }

        runOnUiThread(new ConnectingUiTask(this, 0));

        // With live checking on, ProxyStartThread takes over the start. Otherwise the service is
        // started immediately with the proxy as a parcelable extra.
        if (configuration.isCheckLiveBeforeConnecting()) {
            new ProxyStartThread(this, proxy).start();
        } else {
            Intent proxyIntent = new Intent(MainActivity.this, ProxyService.class);
            proxyIntent.setAction(ProxyService.START_PROXY_SERVICE_ACTION);
            proxyIntent.putExtra("proxy", proxy);

            startService(proxyIntent);

            new ProxyWorkerThread(this, 0).start();
        }
    }

    public final void refreshUi() {
        // The status text and the connect card's colour switch between two fixed values to mirror
        // the connection state.
        if (ProxyConfig.isConnected()) {
            statusText.setText(getString(R.string.on));
            connectCard.setCardBackgroundColor(Color.parseColor("#F63B3B"));
        } else {
            statusText.setText(getString(R.string.off));
            connectCard.setCardBackgroundColor(Color.parseColor("#3AE947"));
        }
        // Reloaded when null so the getters below have a proxy to read.
        if (currentProxy == null) {
            currentProxy = ProxyStore.getProxy(this);
        }

        protocolSpinner.setSelection(Arrays.asList("http", "https", "socks4", "socks5").indexOf(currentProxy.getProtocol()));

        addressField.setText(currentProxy.getAddress());

        int port = currentProxy.getPort();
        // A port of 0 is shown as an empty field rather than the text 0; for example, 1080 becomes
        // "1080" and 0 becomes "".
        portField.setText(port != 0 ? String.valueOf(port) : "");

        usernameField.setText(currentProxy.getUsername());
        passwordField.setText(currentProxy.getPassword());
        autoStartSwitch.setChecked(configuration.isAutoStart());
        checkLiveSwitch.setChecked(configuration.isCheckLiveBeforeConnecting());
    }
}
