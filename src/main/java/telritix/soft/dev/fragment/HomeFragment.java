/*
 * Runs the main connection screen of a VPN client. The screen fills server-type, server and
 * network spinners from the config rows that db.getData() returns, parsed by Config (utils), and
 * saves each choice into the shared preferences sp under index-based keys. The Connect button
 * starts OreoService with a START intent and stops it with a STOP intent, and OreoService reports
 * back through onStatusChanged, which locks or unlocks the inputs and restyles the button. Config
 * updates are fetched with Volley, decrypted with XxTea and, when the version is newer, written
 * into sp, defsp and db before the activity restarts itself. The static members let upRefresh and
 * vpnmode_refresh run without an instance, but they rely on onCreate and onCreateView having
 * already filled sp, utils, db, switchButton, serverTypeLayout and networkAdapterNew.
 */
package telritix.soft.dev.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.shashank.sony.fancydialoglib.Animation;
import com.shashank.sony.fancydialoglib.FancyAlertDialog;
import com.shashank.sony.fancydialoglib.FancyAlertDialogListener;
import com.shashank.sony.fancydialoglib.Icon;
import com.suke.widget.SwitchButton;

import telritix.soft.dev.ApplicationBase;
import telritix.soft.dev.MainActivity;
import telritix.soft.dev.R;
import telritix.soft.dev.SettingActivity;
import telritix.soft.dev.activity.Api;
import telritix.soft.dev.activity.Login;
import telritix.soft.dev.adapter.SpinnerAdapter;
import telritix.soft.dev.adapter.SpinnerAdapterNetwork;
import telritix.soft.dev.common.PreferenceUtils;
import telritix.soft.dev.db.DataBaseHelper;
import telritix.soft.dev.model.Config;
import telritix.soft.dev.model.StatusChangeListener;
import telritix.soft.dev.model.VpnModel;
import telritix.soft.dev.service.OreoService;
import telritix.soft.dev.service.VpnTunnelService;
import telritix.soft.dev.util.Constraints;
import telritix.soft.dev.util.MapComparator;
import telritix.soft.dev.util.ToastUtil;
import telritix.soft.dev.util.Utils;
import telritix.soft.dev.util.XxTea;
import telritix.soft.dev.view.CustomNetworkDialog;
import telritix.soft.dev.view.VPNModeDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import mehdi.sakout.aboutpage.AboutPage;
import mehdi.sakout.aboutpage.Element;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements StatusChangeListener {
    /**
     * Static so that the static refresh methods can reach these views; they always hold the views
     * from the most recent onCreateView.
     */
    public static Spinner serverSpin;
    public static Spinner networkSpin;
    public static SwitchButton switchButton;
    public static SpinnerAdapter serverAdapt;
    public static ArrayAdapter networkAdapt;
    /**
     * Passed to parseNetworkAutoNew on every network rebuild; nothing in this class adds entries
     * to it.
     */
    public static ArrayList<String> networkList = new ArrayList<String>();
    /**
     * Replaced by whatever list parseServer returns, so serverAdapt is always built over the list
     * current at that moment.
     */
    private static ArrayList<HashMap<String, String>> serverList = new ArrayList<HashMap<String, String>>();
    /**
     * Network rows sorted by their "COUNTRY" value; a networkSpin position is an index into this
     * list.
     */
    private static ArrayList<HashMap<String, String>> networkListNew = new ArrayList<HashMap<String, String>>();
    public static ArrayList<String> Vpnmod = new ArrayList<String>();
    /**
     * Config helper taken from ApplicationBase in onCreate; every server and network list, and
     * every applied selection, goes through it.
     */
    public static Config utils;
    private static Button mReconnectButton;
    private static SharedPreferences sp;
    private static SharedPreferences defsp;
    private static DataBaseHelper db;
    private static ToastUtil toastutil;
    public static SpinnerAdapterNetwork networkAdapterNew;
    private static Context context;
    private static CardView networkLayout, serverLayout, serverTypeLayout;
    /**
     * Holds the three server-type labels; a label's position is stored as "ServerTypeSpin" and
     * passed to parseServer as the type index.
     */
    public ArrayList<String> serverTypeList = new ArrayList<>();
    public ArrayList<String> networkTypeList = new ArrayList<>();
    private View mView;
    private ImageButton moreMenu;
    private ImageView menu, img;
    private TextView validity, pin, vpnstatus, notice, NoticeMarquee, version;
    private EditText edit;
    private LinearLayout update, about, log, logout, clearCash,exit;
    private Spinner serverTypeSpin;
    private ArrayAdapter<String> adapter;
    /**
     * Set while the VpnTunnelService binding is up and cleared when it drops; it stays null before
     * onResume binds the service.
     */
    private VpnTunnelService vpnTunnelService = null;
    /**
     * Created on the fragment's thread; callAfterFiveSeconds posts to it and onDestroy clears it,
     * so no delayed refresh runs after the fragment is gone.
     */
    private final Handler handler = new Handler();

    /**
     * Bound in onResume and unbound in onDestroy; the cast to LocalBinder holds only because the
     * binding intent names VpnTunnelService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            VpnTunnelService.LocalBinder b = (VpnTunnelService.LocalBinder) binder;
            vpnTunnelService = b.getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            vpnTunnelService = null;
        }
    };

    /**
     * Left empty; onStatusChanged passes its status string here as its last step.
     */
    public void onLogReceived(String logNew) {
    }

    /**
     * Reads OreoService's static flags instead of the isRunning argument, which gives three
     * states. When running with SSH up it shows Connected and a STOP button and schedules a
     * delayed refresh. When running without SSH it shows Connecting. When stopped it unlocks the
     * inputs and shows Connect.
     */
    @Override
    public void onStatusChanged(String str, Boolean isRunning) {
        if (OreoService.isRunning) {

            serverTypeSpin.setEnabled(false);
            serverSpin.setEnabled(false);
            edit.setEnabled(false);
            networkSpin.setEnabled(false);
            switchButton.setEnabled(false);
            if (OreoService.isSSHRunning) {
                vpnstatus.setText("Connected");
                vpnstatus.setTextColor(Color.parseColor("#FF5722"));
                mReconnectButton.setText("STOP");
                //@drawable/disconnect
                mReconnectButton.setBackgroundResource(R.drawable.disconnect);
                // Every Connected callback queues another five-second refresh, so repeated
                // callbacks queue repeated config checks.
                callAfterFiveSeconds();

            } else {
                vpnstatus.setText("Connecting...");
                vpnstatus.setTextColor(Color.parseColor("#00B8D4"));
                mReconnectButton.setText("STOP");
                //@drawable/connecting
                mReconnectButton.setBackgroundResource(R.drawable.connecting);
            }
        } else {

            serverTypeSpin.setEnabled(true);
            serverSpin.setEnabled(true);
            edit.setEnabled(true);
            switchButton.setEnabled(true);
            // The custom-payload switch and the network spinner exclude each other: with the
            // custom payload on, the network choice is locked.
            if (sp.getBoolean("custom_payload_key", false)) {
                networkSpin.setEnabled(false);
                switchButton.setChecked(true);
            } else {
                switchButton.setChecked(false);
                networkSpin.setEnabled(true);
            }

            vpnstatus.setText("Disconnected");
            vpnstatus.setTextColor(Color.parseColor("#388E3C"));
            mReconnectButton.setText("Connect");
            //@drawable/connect
            mReconnectButton.setBackgroundResource(R.drawable.connect);
        }
        onLogReceived(str);
    }

    /**
     * Calls ApplicationBase.init before the getters that read from ApplicationBase, registers this
     * fragment for OreoService status changes (removed again in onDestroy) and creates the shared
     * helpers used by every handler below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        new ApplicationBase().init(getActivity());
        db = new DataBaseHelper(getActivity());
        utils = ApplicationBase.getUtils();
        sp = ApplicationBase.getSharedPreferences();
        defsp = ApplicationBase.getDefSharedPreferences();
        OreoService.addOnStatusChangedListener(this);
        toastutil = new ToastUtil(getActivity());
    }


    /**
     * Inflates the layout, restores every saved selection from sp and installs the listeners.
     * Spinner selections set here fire their listeners only after layout, so the server list for a
     * type is built by the type listener and not inline.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.home_7, container, false);

        serverTypeLayout = mView.findViewById(R.id.serverTypeSpinCardView);
        networkLayout = mView.findViewById(R.id.networkSpinCardView);
        serverLayout = mView.findViewById(R.id.serverSpinCardView);
        serverTypeSpin = mView.findViewById(R.id.serverTypeSpin);
        serverSpin = mView.findViewById(R.id.serverSpin);
        networkSpin = mView.findViewById(R.id.networkSpin);
        validity = mView.findViewById(R.id.validity);

        pin = mView.findViewById(R.id.pin);
        vpnstatus = mView.findViewById(R.id.vpnstatus);
        version = mView.findViewById(R.id.versioncode);
        edit = mView.findViewById(R.id.edUsername);
        // Pre-fills the username field with the stored value; the same value is shown as the pin,
        // and the Connect click saves the field back.
        if (!PreferenceUtils.getscanuname(getActivity()).equals("")) {
            edit.setText(PreferenceUtils.getscanuname(getActivity()));
        }
        // server_show comes from the config update and defaults to visible; onResume repeats this
        // check.
        try {
            if (sp.getBoolean("server_show", true)) {
                serverLayout.setVisibility(View.VISIBLE);

            } else {
                serverLayout.setVisibility(View.GONE);

            }
        } catch (Exception e) {

        }

        mReconnectButton = mView.findViewById(R.id.mReconnectButton);
        update = mView.findViewById(R.id.update);
        about = mView.findViewById(R.id.about);
        moreMenu = mView.findViewById(R.id.moreMenu);
        logout = mView.findViewById(R.id.logout);
        clearCash = mView.findViewById(R.id.clearCash);
        exit = mView.findViewById(R.id.exit);

        // Starts a silent config check every time the view is created.
        ServerUpdateAuto();
        try {
            // Reads "UpdateVersion" from the stored config JSON for the build label; on any parse
            // failure the label keeps its layout text.
            JSONObject pidata = new JSONObject(PreferenceUtils.getAllData(getActivity()));
            String verco = pidata.getString("UpdateVersion");
            Integer androidVer = Build.VERSION.SDK_INT;
            version.setText("V: 1 | Build: " + verco + " | AV: " + androidVer);
        } catch (Exception e) {

        }


        // Positions 0, 1 and 2 become the type index used in the "ServerSpin" + type keys.
        serverTypeList.add("PREMIUM");
        serverTypeList.add("VIP");
        serverTypeList.add("PRIVATE");

        vpnstatus.setText("Disconnected");
        vpnstatus.setTextColor(Color.parseColor("#388E3C"));
        mReconnectButton.setText("Connect");
        //@drawable/connect
        mReconnectButton.setBackgroundResource(R.drawable.connect);
        pin.setText("Your Pin: " + PreferenceUtils.getscanuname(getActivity()));

        // This local adapter hides the adapter field of the same name, which stays unset.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, serverTypeList);
        serverTypeSpin.setAdapter(adapter);
        try {
            // Restores the saved type; once the spinner is laid out this fires the listener below,
            // which builds the matching server list.
            serverTypeSpin.setSelection(sp.getInt("ServerTypeSpin", 0));
        } catch (Exception e) {

        }
        // Saves the type position and, only when categories are off, rebuilds the server list for
        // that type. It then restores that type's own saved server, so type 1 reads "ServerSpin1"
        // and keeps a separate choice from type 0.
        serverTypeSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {

                sp.edit().putInt("ServerTypeSpin", index).commit();
                if (!sp.getBoolean("Categorie", false)) {
                    serverList.clear();
                    serverList = utils.parseServer(serverList, db.getData(), index);
                    serverAdapt = new SpinnerAdapter(getActivity(), serverList);
                    serverSpin.setAdapter(serverAdapt);
                    serverSpin.setSelection(sp.getInt("ServerSpin" + index, 0));

                    serverSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {

                            try {
                                // The inner index hides the outer one, so the type is read back
                                // from sp to form the key; with type 2 and server 3 this stores
                                // ServerSpin2 = 3.
                                sp.edit().putInt("ServerSpin" + sp.getInt("ServerTypeSpin", 0), index).commit();

                                // Applies the chosen server from the config data; any failure is
                                // logged in LogFragment and the saved position is kept.
                                utils.parseSelectedServer(index, db.getData());
                            } catch (Exception e) {
                                LogFragment.addLog(e.getMessage());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }

                    });
                }
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // With categories on, the type card is hidden (see below) and the server list is always
        // built for type 0 under the single key "ServerSpin0".
        if (sp.getBoolean("Categorie", false)) {

            serverList.clear();
            serverList = utils.parseServer(serverList, db.getData(), 0);
            serverAdapt = new SpinnerAdapter(getActivity(), serverList);
            serverSpin.setAdapter(serverAdapt);
            serverSpin.setSelection(sp.getInt("ServerSpin0", 0));

            serverSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {

                    try {
                        sp.edit().putInt("ServerSpin0", index).commit();
                        utils.parseSelectedServer(index, db.getData());
                    } catch (Exception e) {
                        LogFragment.addLog(e.getMessage());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });

        }

        // Both modes build the same network list from the config and sort it by COUNTRY, so the
        // spinner order is alphabetical by country.
        Vpnmod.clear();
        int checkedItemPosition = sp.getInt("VPNMod", R.id.mode_1);
        if (checkedItemPosition == R.id.mode_1) {
            networkListNew.clear();
            networkListNew = utils.parseNetworkAutoNew(networkList, db.getData());
            Collections.sort(networkListNew, new MapComparator("COUNTRY"));

        } else {

            networkListNew.clear();
            networkListNew = utils.parseNetworkAutoNew(networkList, db.getData());
            Collections.sort(networkListNew, new MapComparator("COUNTRY"));
        }

        networkAdapterNew = new SpinnerAdapterNetwork(getActivity(), networkListNew);
        networkSpin.setAdapter(networkAdapterNew);
        String networkSpinSelectedValue = PreferenceUtils.getNetworkSpinSelectedValue(getActivity());
        // The literal "null" marks that no network is stored; ServerUpdateButton writes it to
        // reset the choice.
        if (!networkSpinSelectedValue.equals("null")) {

            // restore the previously chosen network by its country name
            int selectValue = 0;
            // If no row matches, position 0 is chosen; if several rows share the country, the last
            // match wins.
            for (int i = 0; i < networkListNew.size(); i++) {
                if (networkSpinSelectedValue.equals(networkListNew.get(i).get("COUNTRY"))) {
                    selectValue = i;
                }
            }
            networkSpin.setSelection(selectValue);
        }

        // Saves the position under "NetworkSpin" plus the current VPNMod id and remembers the
        // row's COUNTRY so the choice survives a reorder. It then copies the fields of the model
        // at the same index into sp and lets Config apply the network.
        networkSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {

                int checkedItemPosition = sp.getInt("VPNMod", R.id.mode_1);
                sp.edit().putInt("NetworkSpin" + checkedItemPosition, index).commit();
                HashMap<String, String> hashMap = networkListNew.get(index);
                PreferenceUtils.setNetworkSpinSelectedValue(getActivity(), hashMap.get("COUNTRY"));

                // Models are sorted by name, and the spinner position picks the model at that
                // index in name order.
                ArrayList<VpnModel> vpnModels = utils.parseNetworkAuto1(db.getData());
                Collections.sort(vpnModels, new Comparator<VpnModel>() {
                    @Override
                    public int compare(VpnModel vpnModel, VpnModel t1) {
                        return vpnModel.getName().compareTo(t1.getName());
                    }
                });

                // Writes only at i == index; when index is past the end of the model list, nothing
                // is written and the previous network settings stay.
                for (int i = 0; i < vpnModels.size(); i++) {
                    if (i == index) {

                        // type 0 networks run in mode 2, all others in mode 1
                        if (vpnModels.get(i).getType() == 0) {
                            sp.edit().putString("NetName", vpnModels.get(i).getName()).commit();
                            sp.edit().putString("NetInfo", vpnModels.get(i).getInfo()).commit();
                            sp.edit().putString("Payload", vpnModels.get(i).getPayload()).commit();
                            sp.edit().putString("CustomSquid", vpnModels.get(i).getCustomsquid()).commit();
                            // Writing VPNMod here means the next selection's "NetworkSpin" key
                            // uses the mode set by this one.
                            sp.edit().putInt("VPNMod", R.id.mode_2).commit();

                        } else {
                            sp.edit().putString("NetName", vpnModels.get(i).getName()).commit();
                            sp.edit().putString("NetInfo", vpnModels.get(i).getInfo()).commit();
                            sp.edit().putString("Payload", vpnModels.get(i).getPayload()).commit();
                            sp.edit().putString("CustomSquid", vpnModels.get(i).getCustomsquid()).commit();
                            sp.edit().putInt("VPNMod", R.id.mode_1).commit();
                        }

                    }


                }

                try {
                    // Runs after the prefs are written, so Config sees the new network fields;
                    // failures go to the log.
                    utils.parseSelectedNetwork(index, db.getData());
                } catch (Exception e) {
                    LogFragment.addLog(e.getMessage());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        switchButton = mView.findViewById(R.id.CustomSet);
        // The switch starts from the stored custom_payload_key.
        switchButton.setChecked(sp.getBoolean("custom_payload_key", false));
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {

                // Turning on locks the network spinner and opens CustomNetworkDialog; only the off
                // path writes custom_payload_key in this listener.
                if (isChecked) {
                    networkSpin.setEnabled(false);
                    switchButton.setChecked(true);

                    new CustomNetworkDialog(getActivity()).show();

                } else {
                    switchButton.setChecked(false);
                    networkSpin.setEnabled(true);
                    sp.edit().putBoolean("custom_payload_key", false).commit();

                }


            }
        });

        if (sp.getBoolean("Categorie", false)) {
            serverTypeLayout.setVisibility(View.GONE);
        } else {
            serverTypeLayout.setVisibility(View.VISIBLE);
        }


        // Mode 3 has no custom payload switch; vpnmode_refresh applies the same rule when the mode
        // changes.
        if (sp.getInt("VPNMod", R.id.mode_1) == R.id.mode_3) {
            switchButton.setVisibility(View.GONE);
        }

        // While running the button stops the service. Otherwise it needs non-empty xUser and
        // xPass, which the config update writes, before connect runs; every remaining branch calls
        // connect.
        mReconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Saves the typed name before any check, so it is kept even when the connect
                // attempt stops at a warning.
                PreferenceUtils.setscanuname(getActivity(), edit.getText().toString());
                if (OreoService.isRunning)
                    startStop(false);
                else {
                    if (sp.getString("xUser", "").isEmpty()) {
                        toastutil.showWarningToast("Username Empty!");
                    } else {
                        if (sp.getString("xPass", "").isEmpty()) {
                            toastutil.showWarningToast("Password Empty!");
                        } else {
                            if (!sp.getBoolean("custom_payload_key", false)) {
                                if (sp.getString("NetInfo", "").isEmpty()) {

                                    connect();

                                } else {
                                    connect();
                                }
                            } else {
                                connect();
                            }

                        }
                    }

                }
            }
        });


        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                update();

            }
        });

        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                about();

            }
        });

        moreMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                moreMenuButton();

            }
        });


        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                logOut();

            }
        });


        // Stops the tunnel and starts the hosting activity's own intent again to reload the
        // screen.
        clearCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    startStop(false);
                    startActivity(getActivity().getIntent());

                } catch (
                        Exception e) {
                    e.printStackTrace();
                }


            }
        });

        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quiter();
            }
        });

        // Brings the enabled states and expiry text in line with the service state before the view
        // is shown.
        update_ui();


        return mView;
    }

    /**
     * Picks a random server when the saved position for the active category is 0. With categories
     * off and type 2 the key is "ServerSpin2", and a saved 0 there calls selectServerRandomly. It
     * then asks for VPN permission: prepare returns an intent when user consent is needed and null
     * when consent was already given, in which case the OK result is delivered at once.
     */
    void connect() {

        if (sp.getInt("ServerSpin" + (sp.getBoolean("Categorie", false) ? 0 : sp.getInt("ServerTypeSpin", 0)), 0) == 0) {
            try {
                utils.selectServerRandomly(db.getData());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isNetworkAvailable(getActivity())) {

            Intent vpnIntent = VpnService.prepare(getActivity());
            if (vpnIntent != null)
                startActivityForResult(vpnIntent, 0);
            else onActivityResult(0, Activity.RESULT_OK, null);


        } else {

            toastutil.showConfusingToast("No Internet Connection!");

        }

    }

    /**
     * Builds the about-page footer: %1$d is filled with the current calendar year, and tapping the
     * element shows the same text as a toast.
     */
    Element getCopyRightsElement() {
        Element copyRightsElement = new Element();
        final String copyrights = String.format("Copyrights \u00a9 %1$d", Calendar.getInstance().get(Calendar.YEAR));
        copyRightsElement.setTitle(copyrights);
        copyRightsElement.setIconDrawable(R.drawable.ic_bug);
        copyRightsElement.setIconTint(R.color.about_item_icon_color);
        copyRightsElement.setIconNightTint(android.R.color.white);
        copyRightsElement.setGravity(Gravity.CENTER);
        copyRightsElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getActivity(), copyrights, Toast.LENGTH_SHORT).show();
            }
        });
        return copyRightsElement;
    }

    /**
     * Any OK result starts the tunnel, whatever the request code; a refused consent leaves
     * everything as it was, and startStop exceptions are swallowed.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result == Activity.RESULT_OK) {
            try {


                startStop(true);
            } catch (Exception e) {

            }

        }
    }


    public void log() {

        startActivity(new Intent(getActivity(), LogFragment.class));
    }

    /**
     * Asks whether to leave. EXIT first sends STOP to a running OreoService, then removes the task
     * on Lollipop and later or kills the process on older versions, and finally calls System.exit;
     * CANCEL only closes the dialog.
     */
    void quiter() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Do you want to minimize or exit?");
        builder.setPositiveButton("EXIT", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                if (OreoService.isRunning) {
                    Intent intent = new Intent(getActivity(), OreoService.class);
                    getActivity().startService(intent.setAction("STOP"));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().finishAndRemoveTask();
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                System.exit(0);

            }
        });

        builder.setNeutralButton("CANCEL", null);
        builder.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item ids 1 and 2 are the cases handled in manageClick.
        menu.add(Menu.NONE, 1, Menu.NONE, "VPN Mode");
        menu.add(Menu.NONE, 2, Menu.NONE, "Settings");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        manageClick(item.getItemId());
        return true;
    }

    /**
     * Both menu actions are refused while the tunnel runs, so the mode and settings cannot change
     * under a live connection; id 0 does nothing.
     */
    void manageClick(int index) {
        switch (index) {

            case 0:
                break;
            case 1:
                if (OreoService.isRunning) {
                    toastutil.showInfoToast("VPN Mode disabled when connected.");
                } else {
                    new VPNModeDialog(getActivity()).show();
                }

                break;
            case 2:
                if (OreoService.isRunning) {
                    toastutil.showInfoToast("Setting disabled when connected.");
                } else {
                    startActivity(new Intent(getActivity(), SettingActivity.class));
                }
                break;

        }

    }

    /**
     * The URL is the stored custom_update_url followed by the sort_code resource and "/?type=ssh".
     * The Base64 response is decrypted with the Constraints key into JSON, and its UpdateVersion
     * is compared as a double with the stored CurrentConfigVersion, so 2.1 over 2.0 applies and
     * 2.0 over 2.0 does not. Network errors and parse failures are ignored without a message.
     */
    public void ServerUpdateAuto() {
        String link = "";
        try {
            String Override_key = defsp.getString("custom_update_url", "");
            link = Override_key + getResources().getString(R.string.sort_code) + "/?type=ssh";

        } catch (Exception e) {

        }

        StringRequest stringRequest = new StringRequest(Request.Method.GET, link,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {

                        try {
                            // The response body is stored as received, not in its decrypted form,
                            // in both the preferences and db row "1".
                            String decrypt = XxTea.decryptBase64StringToString(response, new Constraints().confpass);
                            JSONObject object = new JSONObject(decrypt);
                            // Release notes are collected here but only shown by
                            // ServerUpdateButton.
                            StringBuffer ReleaseNotes = new StringBuffer();
                            JSONArray array = object.getJSONArray("ReleaseNotes");
                            for (int i = 0; i < array.length(); i++) {
                                ReleaseNotes.append(array.getString(i) + "\n");
                            }
                            // apply the config only when the server version is newer than the stored one
                            Double cversion = object.getDouble("UpdateVersion");
                            Double sversion = Double.valueOf(sp.getString("CurrentConfigVersion", ""));
                            if (cversion > sversion) {
                                PreferenceUtils.setAllData(getActivity(), response);
                                db.updateData("1", response);
                                // Resetting both saved server positions to 0 makes the next
                                // connect pick a server at random.
                                sp.edit().putInt("ServerSpin0", 0).commit();
                                sp.edit().putInt("ServerSpin1", 0).commit();
                                sp.edit().putString("SampleOvpn", object.getString("SampleOvpn")).commit();
                                sp.edit().putBoolean("Categorie", object.getBoolean("Categories")).commit();
                                sp.edit().putString("DefSquidPort", object.getString("DefSquidPort")).commit();
                                // The next check uses the update URL taken from this response.
                                defsp.edit().putString("custom_update_url", object.getString("DefUpdateURL")).commit();
                                defsp.edit().putString("custom_update_url1", object.getString("DefUpdateURL1")).commit();
                                defsp.edit().putString("auth_api", object.getString("auth_api")).commit();
                                sp.edit().putBoolean("server_show", object.getBoolean("server_show")).commit();
                                sp.edit().putString("payload_show", object.getString("payload_show")).commit();
                                sp.edit().putString("PrimaryDns", object.getString("PrimaryDns")).commit();
                                sp.edit().putString("SecondaryDns", object.getString("SecondaryDns")).commit();
                                sp.edit().putString("xUser", object.getString("xUser")).commit();
                                sp.edit().putString("xPass", object.getString("xPass")).commit();
                                sp.edit().putString("ContactSupport", object.getString("ContactSupport")).commit();
                                // The version is written after all other fields, so if a field is
                                // missing and getString throws partway, the stored version stays
                                // old and the next check tries again.
                                sp.edit().putString("CurrentConfigVersion", object.getString("UpdateVersion")).commit();
                                upRefresh();
                                toastutil.showSuccessToast("Update Successfully.");
                                // Finishing and restarting the same intent rebuilds the whole
                                // screen from the new config.
                                getActivity().finish();
                                startActivity(getActivity().getIntent());
                            } else {
                                // An equal or older config still replaces the stored response.
                                PreferenceUtils.setAllData(getActivity(), response);
                            }
                        } catch (Exception e) {

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };

        // Add the request to the RequestQueue.

        try {
            // Makes a new request queue on each call; an exception, for example with no attached
            // activity, is swallowed.
            Volley.newRequestQueue(getActivity()).add(stringRequest);
        } catch (Exception e) {
        }

    }

    /**
     * Does the same fetch as ServerUpdateAuto but asks first: a newer version opens a dialog with
     * the release notes, and an equal or older one shows a toast. Unlike the silent path, every
     * failure shows "Update Fail.".
     */
    public void ServerUpdateButton() {
        String link = "";
        try {
            String Override_key = defsp.getString("custom_update_url", "");
            link = Override_key + getResources().getString(R.string.sort_code) + "/?type=ssh";

        } catch (Exception e) {

        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, link,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {

                        try {
                            String decrypt = XxTea.decryptBase64StringToString(response, new Constraints().confpass);

                            JSONObject object = new JSONObject(decrypt);
                            StringBuffer ReleaseNotes = new StringBuffer();
                            JSONArray array = object.getJSONArray("ReleaseNotes");
                            for (int i = 0; i < array.length(); i++) {
                                ReleaseNotes.append(array.getString(i) + "\n");
                            }
                            Double cversion = object.getDouble("UpdateVersion");
                            Double sversion = Double.valueOf(sp.getString("CurrentConfigVersion", ""));
                            if (cversion > sversion) {
                                new FancyAlertDialog.Builder(getActivity())
                                        .build()
                                        .setIcon(R.mipmap.ic_success, Icon.Visible)
                                        .setTitle("NEW UPDATE").setMessage(ReleaseNotes.toString()).setPositiveButton("UPDATE NOW", new FancyAlertDialogListener() {
                                    @Override
                                    public void OnClick() {

                                        try {

                                            // Resetting the stored country to "null" and the
                                            // network positions to 0 means the rebuilt screen
                                            // restores no earlier network.
                                            PreferenceUtils.setNetworkSpinSelectedValue(getActivity(), "null");
                                            PreferenceUtils.setAllData(getActivity(), response);
                                            db.updateData("1", response);
                                            sp.edit().putInt("ServerSpin0", 0).commit();
                                            sp.edit().putInt("ServerSpin1", 0).commit();
                                            sp.edit().putInt("NetworkSpin0", 0).commit();
                                            sp.edit().putInt("NetworkSpin1", 0).commit();
                                            sp.edit().putString("SampleOvpn", object.getString("SampleOvpn")).commit();
                                            sp.edit().putBoolean("Categorie", object.getBoolean("Categories")).commit();
                                            sp.edit().putString("DefSquidPort", object.getString("DefSquidPort")).commit();
                                            defsp.edit().putString("custom_update_url", object.getString("DefUpdateURL")).commit();
                                            defsp.edit().putString("custom_update_url1", object.getString("DefUpdateURL1")).commit();
                                            sp.edit().putBoolean("server_show", object.getBoolean("server_show")).commit();
                                            sp.edit().putString("payload_show", object.getString("payload_show")).commit();
                                            sp.edit().putString("PrimaryDns", object.getString("PrimaryDns")).commit();
                                            sp.edit().putString("SecondaryDns", object.getString("SecondaryDns")).commit();
                                            sp.edit().putString("xUser", object.getString("xUser")).commit();
                                            sp.edit().putString("xPass", object.getString("xPass")).commit();

                                            defsp.edit().putString("auth_api", object.getString("auth_api")).commit();

                                            sp.edit().putString("ContactSupport", object.getString("ContactSupport")).commit();
                                            sp.edit().putString("CurrentConfigVersion", object.getString("UpdateVersion")).commit();
                                            // Stops a running tunnel before the activity restarts,
                                            // so it does not keep running on the old config.
                                            if (OreoService.isRunning) {

                                                startStop(false);

                                            }
                                            upRefresh();
                                            toastutil.showSuccessToast("Update Successfully.");
                                            getActivity().finish();
                                            startActivity(getActivity().getIntent());
                                        } catch (Exception e) {
                                            toastutil.showErrorToast("Update Fail.");

                                        }
                                    }

                                }).setAnimation(Animation.SLIDE)
                                        .show();
                            } else {
                                PreferenceUtils.setAllData(getActivity(), response);
                                Toast.makeText(getActivity(), "Already have Updated", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            toastutil.showErrorToast("Update Fail.");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                toastutil.showErrorToast("Update Fail.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };

        // Add the request to the RequestQueue.

        try {
            Volley.newRequestQueue(getActivity()).add(stringRequest);
        } catch (Exception e) {
        }
    }

    /**
     * Static rebuild after a config update. It needs sp, utils, db, serverTypeLayout, switchButton
     * and networkAdapterNew to exist already, which means the fragment's onCreate and onCreateView
     * must have run. The server list is rebuilt for type 0, and the custom switch is hidden in
     * every mode.
     */
    public static void upRefresh() {
        if (sp.getBoolean("Categorie", false)) {
            serverTypeLayout.setVisibility(View.GONE);
        } else {
            serverTypeLayout.setVisibility(View.VISIBLE);
        }
        serverList.clear();
        serverList = utils.parseServer(serverList, db.getData(), 0);
        // the type spinner makes serverAdapt at its first layout, which a quick answer can come before
        if (serverAdapt != null) {
            serverAdapt.notifyDataSetChanged();
        }

        // Every mode builds the same sorted network list; the mode decides only the switch's
        // visibility.
        Vpnmod.clear();
        networkListNew.clear();
        int checkedItemPosition = sp.getInt("VPNMod", R.id.mode_1);
        if (checkedItemPosition == R.id.mode_1) {

            networkListNew = utils.parseNetworkAutoNew(networkList, db.getData());
            Collections.sort(networkListNew, new MapComparator("COUNTRY"));
            switchButton.setVisibility(View.GONE);

        } else if (checkedItemPosition == R.id.mode_2) {
            networkListNew = utils.parseNetworkAutoNew(networkList, db.getData());
            Collections.sort(networkListNew, new MapComparator("COUNTRY"));
            switchButton.setVisibility(View.GONE);
        } else if (checkedItemPosition == R.id.mode_3) {
            networkListNew = utils.parseNetworkAutoNew(networkList, db.getData());
            Collections.sort(networkListNew, new MapComparator("COUNTRY"));
            switchButton.setVisibility(View.GONE);
        }

        // The adapter is told to redraw; networkListNew has just been assigned the list that
        // parseNetworkAutoNew returned.
        networkAdapterNew.notifyDataSetChanged();
    }

    /**
     * Static refresh after the VPN mode changes. It shows the custom switch for modes 1 and 2 and
     * hides it for mode 3, the same rule onCreateView applies.
     */
    public static void vpnmode_refresh() {
        Vpnmod.clear();
        networkListNew.clear();
        int checkedItemPosition = sp.getInt("VPNMod", R.id.mode_1);
        if (checkedItemPosition == R.id.mode_1) {

            networkListNew = utils.parseNetworkAutoNew(networkList, db.getData());
            Collections.sort(networkListNew, new MapComparator("COUNTRY"));
            switchButton.setVisibility(View.VISIBLE);

        } else if (checkedItemPosition == R.id.mode_2) {
            networkListNew = utils.parseNetworkAutoNew(networkList, db.getData());
            Collections.sort(networkListNew, new MapComparator("COUNTRY"));
            switchButton.setVisibility(View.VISIBLE);
        } else if (checkedItemPosition == R.id.mode_3) {
            networkListNew = utils.parseNetworkAutoNew(networkList, db.getData());
            Collections.sort(networkListNew, new MapComparator("COUNTRY"));
            switchButton.setVisibility(View.GONE);
        }
        networkAdapterNew.notifyDataSetChanged();
    }

    /**
     * With true, it may jump to pager page 1 (auto_logs_key, off by default), clear the log
     * (auto_clear_logs_key, on by default), lock every input and send START. With false, it
     * unlocks the inputs and sends a STOP stop request; the network spinner stays locked when
     * NetworkTypeSpin is 2 or the custom payload is on.
     */
    public void startStop(boolean request) {

        Intent intent = new Intent(getActivity(), OreoService.class);


        if (request) {
            if (defsp.getBoolean("auto_logs_key", false)) {
                MainActivity.mPager.setCurrentItem(1, true);
            }
            if (defsp.getBoolean("auto_clear_logs_key", true)) {
                LogFragment.clear();
            }
            serverTypeSpin.setEnabled(false);
            serverSpin.setEnabled(false);
            networkSpin.setEnabled(false);
            edit.setEnabled(false);
            switchButton.setEnabled(false);
            getActivity().startService(intent.setAction("START"));
        } else {

            serverTypeSpin.setEnabled(true);
            serverSpin.setEnabled(true);
            edit.setEnabled(true);
            switchButton.setEnabled(true);
            if (sp.getInt("NetworkTypeSpin", 0) == 2) {
                networkSpin.setEnabled(false);
            } else if (sp.getBoolean("custom_payload_key", false)) {
                networkSpin.setEnabled(false);
                switchButton.setChecked(true);
            } else {
                switchButton.setChecked(false);
                networkSpin.setEnabled(true);
            }
            getActivity().stopService(intent.setAction("STOP"));
        }

    }

    /**
     * Returns false when there is no active network at all, and true only for a connected one.
     */
    public boolean isNetworkAvailable(Context con) {
        ConnectivityManager cm =
                (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        // Unregistering first means no status callback reaches views that are about to go away.
        OreoService.removeOnStatusChangedListener(this);
        handler.removeCallbacksAndMessages(null);
        try {
            // unbindService throws when the service is not bound, and that exception is caught
            // here.
            getActivity().unbindService(serviceConnection);
            super.onDestroy();
        } catch (Exception e) {

        }


    }

    /**
     * Rechecks the server card visibility, schedules a delayed refresh, syncs the inputs and binds
     * VpnTunnelService on every resume. A live SSH session is then shown as Connected with a
     * Disconnect button.
     */
    @Override
    public void onResume() {


        try {
            if (sp.getBoolean("server_show", true)) {
                serverLayout.setVisibility(View.VISIBLE);

            } else {
                serverLayout.setVisibility(View.GONE);

            }
        } catch (Exception e) {

        }


        // Each resume queues a separate refresh; the pending ones are dropped only in onDestroy.
        callAfterFiveSeconds();
        update_ui();
        getActivity().bindService(new Intent(getActivity(), VpnTunnelService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        if (OreoService.isSSHRunning) {
            vpnstatus.setText("Connected");
            vpnstatus.setTextColor(Color.parseColor("#FF5722"));
            mReconnectButton.setText("Disconnect");
            mReconnectButton.setBackgroundResource(R.drawable.disconnect);
        }
        super.onResume();

    }

    /**
     * Shows the stored expiry date and applies the same lock rules as startStop without touching
     * the service: everything is locked while running, and when stopped the network spinner is
     * locked for NetworkTypeSpin 2 or the custom payload.
     */
    void update_ui() {

        validity.setText("Expire: " + PreferenceUtils.getExpireDate(getActivity()));


        if (OreoService.isRunning) {

            serverTypeSpin.setEnabled(false);
            serverSpin.setEnabled(false);
            edit.setEnabled(false);
            networkSpin.setEnabled(false);
            switchButton.setEnabled(false);
        } else {
            serverTypeSpin.setEnabled(true);
            serverSpin.setEnabled(true);
            edit.setEnabled(true);
            switchButton.setEnabled(true);
            if (sp.getInt("NetworkTypeSpin", 0) == 2) {
                networkSpin.setEnabled(false);
            } else if (sp.getBoolean("custom_payload_key", false)) {
                networkSpin.setEnabled(false);
                switchButton.setChecked(true);
            } else {
                switchButton.setChecked(false);
                networkSpin.setEnabled(true);
            }
        }
    }

    /**
     * Stops a running tunnel, sets the first-time flag to "yes" and opens Login on top; the
     * current activity is not finished here.
     */
    public void logOut() {
        if (OreoService.isRunning) {
            getActivity().stopService(new Intent(getActivity(), OreoService.class));

        }
        PreferenceUtils.setfirsttimescan(getActivity(), "yes");
        startActivity(new Intent(getActivity(), Login.class));

    }

    /**
     * Same guard as the Settings menu item: settings open only while disconnected.
     */
    public void settings() {
        if (OreoService.isRunning) {
            toastutil.showInfoToast("Setting disabled when connected.");
        } else {
            startActivity(new Intent(getActivity(), SettingActivity.class));
        }
    }

    /**
     * Shared entry for the update button and the popup item; it always asks before applying.
     */
    public void update() {
        ServerUpdateButton();
    }

    public void about() {
        Element versionElement = new Element();
        versionElement.setTitle("Version " + Utils.vb());
        versionElement.setGravity(Gravity.CENTER);

        View aboutPage = new AboutPage(getActivity())
                .isRTL(false)
                .setImage(R.drawable.magicph_icon)
                .setDescription("Acme Apps Group")
                .addItem(versionElement)
                .addItem(getCopyRightsElement())
                .create();

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity()).setTitle("About").setView(aboutPage).setNegativeButton("Ok", null);
        AlertDialog alert = adb.create();
        alert.show();
    }

    /**
     * Anchors the popup on the moreMenu view and routes its items to the same actions as the
     * on-screen buttons; unknown ids are consumed with no action.
     */
    public void moreMenuButton() {
        View targetView = getView().findViewById(R.id.moreMenu);
        PopupMenu popup = new PopupMenu(getActivity(), targetView);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.top_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.logout:
                        logOut();
                        break;
                    case R.id.update:
                        update();
                        break;
                    case R.id.about:
                        about();

                        break;
                    case R.id.exitme:
                        quiter();
                        break;
                    default:
                        break;
                }


                return true;
            }
        });
        popup.show();
    }

    private void versionCompire() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int androidVerC = Build.VERSION.SDK_INT;
        }
    }

    /**
     * Opens the system uninstall prompt for the package name held in Constraints.
     */
    private void unInstall() {
        String packageName;
        Intent intent = new Intent(Intent.ACTION_DELETE);
        packageName = new Constraints().packagen;
        intent.setData(Uri.parse("package:" + packageName));
        startActivity(intent);


    }

    /**
     * Posts a single run after 5000 ms that refreshes the account data through Api and then runs
     * the silent config check; it does not schedule itself again.
     */
    public void callAfterFiveSeconds() {

        handler.postDelayed(new Runnable() {
            public void run() {
            Api.getDataForAll(getActivity());
                ServerUpdateAuto();

            }
        }, (5 * 1000));

    }




}
