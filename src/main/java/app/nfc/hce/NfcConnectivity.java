/*
 * Connects an app to Android host card emulation: it checks that the device and manifest support
 * HCE, keeps a list of services keyed by serviceId plus AidMode, and adds or removes each
 * service's AID on the NfcHceHandler component through CardEmulation. Public calls such as addAid,
 * enableAid, disableAid and removeAid change a service's state and then run processStateMachine,
 * which moves an HceState machine and retries queued registrations once NFC is on and no reader is
 * connected. A broadcast receiver for adapter changes and a bound NfcHceExchange service feed
 * events in, and incoming APDU data is either forwarded to the HceListener or answered with a
 * fixed reply.
 */
package app.nfc.hce;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.telmerex.mobile.sdk.services.nfc.hce.NfcHceExchange;
import com.telmerex.mobile.sdk.services.nfc.hce.NfcHceHandler;

import hce.host.HceException;
import hce.host.HceFormatException;
import hce.host.HceListener;
import hce.host.HceUtils;
import lib.AidMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class NfcConnectivity
  implements HceLibCallback {

  /**
   * Reference to the outer instance, needed inside the anonymous ServiceConnection, where this
   * names the connection object instead.
   */
  private final NfcConnectivity self = this;
  private Context context;
  private PackageManager packageManager;

  private NfcAdapter nfcAdapter;
  private ComponentName hceHandlerComponent;
  private ComponentName hceExchangeComponent;
  private CardEmulation cardEmulation;

  /**
   * Current step of the state machine run by processStateMachine; starts at HceStateInit in the
   * constructor.
   */
  private HceState hceState;
  /**
   * Stays false until readNfcAdapterState is first called from recheckNfcAndServices or
   * onNfcStateChanged, so the machine cannot leave Init before one of those runs.
   */
  private boolean nfcEnabled;
  private boolean hceSupported;
  /**
   * Set to true by onApduResponse and back to false by onErrorCode or any adapter change; while
   * true, enableAid and disableAid queue work instead of touching CardEmulation.
   */
  private boolean hceConnected;

  /**
   * Lets the Init state advance; it is set when NFC state has been read and cleared when NFC is
   * found to be off.
   */
  private boolean statesPending;

  /**
   * Guards services and the state of each entry. Wherever this class takes both monitors, the
   * instance monitor is taken first and lock second, and both are reentrant, so nested calls such
   * as findService from inside a locked block do not block.
   */
  private final Object lock;

  /**
   * Fixed reply sent by onAidEvent when the addressed service is unknown or not enabled.
   */
  private static final byte[] unknownStatusBytes = new byte[] {
    0x6F,
    0x0
  };
  /**
   * Registry of services; an entry is identified by the pair of serviceId and AidMode, so the same
   * id with two modes gives two entries. Iteration over it is done under lock, not just the
   * synchronized wrapper.
   */
  private List<HceServiceInfo> services;
  private HceListener callback;
  /**
   * Last adapter state seen; null until readNfcAdapterState or the receiver first writes it.
   */
  private NfcAdapterState nfcAdapterState;
  /**
   * Session of the most recent accepted onAidEvent; sendResponse attaches it to every reply it
   * forwards, and it is null before the first event.
   */
  private UUID sessionUuid;

  /**
   * Static, so the binding and its flag are shared by every instance of this class, not held per
   * instance.
   */
  private static HceLibService hceService;
  private static boolean hceServiceBound;
  private static boolean debugEnabled = false;

  /**
   * Receives adapter state broadcasts from the system once the constructor registers it.
   */
  private final BroadcastReceiver adapterStateReceiver =
    new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(action)) {

          NfcAdapterState newState;
          if (nfcAdapter.isEnabled()) {
            newState = NfcAdapterState.NfcAdapterStateOn;

          } else {
            newState = NfcAdapterState.NfcAdapterStateOff;

          }

          // Only a real change triggers onNfcStateChanged; repeated broadcasts with the same on or
          // off value are dropped.
          if (nfcAdapterState != newState) {
            nfcAdapterState = newState;
            onNfcStateChanged();

          }
        }
      }
    };

  private ServiceConnection hceServiceConnection =
    new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder binder) {
        if (debugEnabled) {
          log("on Service Connected");

        }
        // Turns the raw binder into the HceLibService interface; from this point sendResponse can
        // transmit.
        hceService = HceLibService.Stub.asInterface(binder);
        hceServiceBound = true;
        try {
          // Registers this object so the remote service can call back into the HceLibCallback
          // methods below; a RemoteException is only logged, leaving the binding marked as
          // connected.
          hceService.registerCallback(self);

        } catch (RemoteException ex) {
          if (debugEnabled) {
            log("Remote Exception");
          }
        }
      }

      public void onServiceDisconnected(ComponentName className) {
        if (debugEnabled) {
          log("on Service Disconnected");

        }
        hceService = null;
        hceServiceBound = false;

      }
    };

  /**
   * Validates both arguments, then looks up the adapter and card emulation; failures from those
   * lookups surface as HceException. NFC enabled state is not read here, so a caller must run
   * bindHceService before the state machine can leave Init.
   */
  public NfcConnectivity(Context context, HceListener callback)
    throws HceException {

    if (debugEnabled) {
      log("Create NfcConnectivity");

    }

    if (context == null) {
      throw new HceException("Context not valid");

    }
    if (callback == null) {
      throw new HceException("Callback Object is not valid");
    }

    this.context = context;
    this.callback = callback;

    try {

      packageManager = context.getPackageManager();

      nfcAdapter = NfcAdapter.getDefaultAdapter(this.context);

      if (nfcAdapter == null) {
        throw new HceException("No NFC support found");
      }

      cardEmulation = CardEmulation.getInstance(nfcAdapter);

      if (cardEmulation == null) {
        throw new HceException("No Card emulation support found");

      }

      hceHandlerComponent = new ComponentName(context, NfcHceHandler.class);
      hceExchangeComponent = new ComponentName(context, NfcHceExchange.class);

    } catch (Exception ex) {
      throw new HceException(ex);

    }
    // Registered only after every check above has passed, so a constructor that throws leaves no
    // receiver behind.
    context.registerReceiver(
      this.adapterStateReceiver,
      new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
    this.hceState = HceState.HceStateInit;

    // Support is computed once here and never rechecked; see checkHceSupport for the steps.
    this.hceSupported = this.checkHceSupport();
    this.services = Collections.synchronizedList(new ArrayList<HceServiceInfo>());

    this.nfcEnabled = false;

    this.statesPending = false;
    this.lock = new Object();

  }

  /**
   * Reads the adapter, flags statesPending so the Init state may advance, then runs one pass of
   * the state machine.
   */
  private synchronized void recheckNfcAndServices() {
    this.nfcEnabled = this.readNfcAdapterState();
    this.statesPending = true;
    if (debugEnabled) {
      log("checkNfcAdapterState/recheckStatesAndServices");

    }
    this.processStateMachine();

  }

  /**
   * Each step is wrapped because Android throws if the connection was never bound or the receiver
   * was already unregistered; the failure is only logged so the second step still runs.
   */
  private void unbindAndUnregister() {
    if (context != null) {
      if (hceServiceConnection != null) {
        try {
          context.unbindService(hceServiceConnection);
        } catch (Exception ex) {
          if (debugEnabled) {
            log("Error while unbind service :" + ex);
          }
        }
      }
      if (adapterStateReceiver != null) {
        try {
          context.unregisterReceiver(adapterStateReceiver);

        } catch (Exception ex) {
          if (debugEnabled) {
            log("Error while unregister receiver :" + ex);
          }
        }
      }
    }
  }

  /**
   * Runs on each real adapter change. Either way a reader session is treated as gone, because
   * hceConnected is cleared for both on and off, and the listener is then told the new adapter
   * state after the machine has run.
   */
  private synchronized void onNfcStateChanged() {
    if (debugEnabled) {
      log("Interface change detected..");
    }
    // the adapter state changed -> re-read it and recheck all services
    this.nfcEnabled = this.readNfcAdapterState();
    // When NFC turns off, enabled services are moved to a not-ready state so that
    // processPendingServices registers them again once NFC is back on.
    if (!this.nfcEnabled) {
      // if the interface is disabled, mark all enabled services as not-ready
      this.markActiveServicesNotReady();

    } else {
      this.statesPending = true;
    }
    if (this.nfcAdapterState != null) {
      switch (this.nfcAdapterState) {
        case NfcAdapterStateOff:
          this.setHceConnected(false);
          break;
        case NfcAdapterStateOn:
          this.setHceConnected(false);
        default:
          break;
      }
    }
    this.processStateMachine();
    if (this.callback != null) {
      this.callback.onStateChanged(this.nfcAdapterState);
    }
  }

  /**
   * startService keeps the service alive beyond the binding, and BIND_AUTO_CREATE creates it if
   * needed. Binding completes asynchronously, so the recheck below runs before onServiceConnected
   * and sendResponse only transmits once hceServiceBound has been set.
   */
  public void bindHceService() {

    Intent startServiceIntent = new Intent(context, NfcHceExchange.class);
    context.startService(startServiceIntent);

    context.bindService(startServiceIntent, hceServiceConnection, Context.BIND_AUTO_CREATE);
    this.recheckNfcAndServices();

  }

  public synchronized boolean isHceSupported() {
    return this.hceSupported;

  }

  /**
   * True when at least one entry reports isEnabled; used by the state machine to choose between
   * Active and NotActive or Idle.
   */
  private synchronized boolean hasActiveServices() {
    synchronized (lock) {
      for (HceServiceInfo currentService : services) {
        if (currentService.isEnabled()) {
          return true;

        }
      }
      return false;
    }
  }

  private synchronized boolean isHceConnected() {
    return this.hceConnected;

  }

  private synchronized boolean isNfcEnabled() {
    return this.nfcEnabled;

  }

  /**
   * Runs services.size() passes; each pass picks the last entry whose isEnabled() is true, sets it
   * to ServiceStateEnabled_HCE_not_ready and sends onAck for it. With an empty list no pass runs.
   */
  private void markActiveServicesNotReady() {
    synchronized (lock) {
      long currentServiceId = 0;
      AidMode currentAidMode = AidMode.MobileAppIdMode;
      boolean available = false;
      int servicesSize = services.size();
      for (int i = 0; i < servicesSize; i++) {
        available = false;
        for (HceServiceInfo currentService : services) {
          if (currentService.isEnabled()) {
            available = true;
            currentServiceId = currentService.getServiceId();
            currentAidMode = currentService.getAidType();
          }
        }
        if (available) {
          HceServiceInfo service = findService(currentServiceId, currentAidMode);
          if (service != null) {
            service.setState(HceServiceState.ServiceStateEnabled_HCE_not_ready);
            if (this.callback != null) {
              this.callback.onAck(currentServiceId, currentAidMode);
            }
          }
        }
      }
    }
  }

  /**
   * One pass of the state machine, with state changes reported through the listener's onError. The
   * first switch only handles Init while statesPending is set; the second switch then acts on the
   * state that results, so a single call can go Init to InitDone to Active. Example: Init,
   * supported, NFC on, one enabled service gives InitDone, then the queued services are processed
   * and the state becomes Active.
   */
  private synchronized void processStateMachine() {
    HceState newState = null;
    // Init can go to InitDone when NFC is on, stay Init and clear statesPending when NFC is off,
    // or go to HceStateErrorNotSupported when HCE support was not found.
    switch (this.hceState) {

      case HceStateInit:
        if (statesPending) {
          if (hceSupported) {
            if (nfcEnabled) {
              newState = HceState.HceStateInitDone;

              this.hceState = newState;
              if (this.callback != null) {
                this.callback.onError(newState);

              }

            } else {
              this.statesPending = false;
              newState = HceState.HceStateInit;

              this.hceState = newState;
              if (this.callback != null) {
                this.callback.onStateChanged(this.nfcAdapterState);

              }
            }

          } else {
            // HCE is not supported on the device; inform the application
            newState = HceState.HceStateErrorNotSupported;

            this.hceState = newState;
            if (this.callback != null) {
              this.callback.onError(newState);

            }
          }
        }
    }
    if (debugEnabled) {
      log("recheckStatesAndServices: state: " + hceState);

    }
    // Acts on the state as left by the first switch, including a state set a moment ago.
    switch (this.hceState) {
      case HceStateInitDone:
        if (debugEnabled) {
          log("------------------------");
          log("HCE Lib Init");
          log(" -> HCE HW enabled:" + this.nfcEnabled);
          log(" -> HCE supported:" + hceSupported);
          log(" -> HCE connected:" + hceConnected);
          log("------------------------");

        }
        if (this.hceSupported) {
          if (this.nfcEnabled) {

            this.processPendingServices();

            this.processEnabledServices();

            this.processDisabledServices();

            // processEnabledServices or processPendingServices may already have set Active, so
            // this only reports the change when it has not happened yet.
            if (this.hasActiveServices()) {
              if (this.hceState != HceState.HceStateActive) {
                newState = HceState.HceStateActive;

                this.hceState = newState;
                if (this.callback != null) {
                  this.callback.onError(newState);

                }
              }
            }

          } else {
            this.statesPending = false;

            newState = HceState.HceStateInit;

            this.hceState = newState;
            if (this.callback != null) {
              this.callback.onStateChanged(this.nfcAdapterState);

            }
          }

        } else {

          newState = HceState.HceStateErrorNotSupported;

          this.hceState = newState;

          if (this.callback != null) {
            this.callback.onError(newState);

          }

        }
        break;
      case HceStateInit:
        break;

      // NotActive never persists: it becomes Idle, or Init when NFC is off.
      case HceStateNotActive:
        newState = HceState.HceStateIdle;

        this.hceState = newState;

        if (!this.isNfcEnabled()) {
          newState = HceState.HceStateInit;

          this.hceState = newState;
        }
        break;
      case HceStateIdle:
        if (this.nfcEnabled) {
          this.processPendingServices();
          this.processEnabledServices();
          this.processDisabledServices();
          if (this.hasActiveServices()) {
            newState = HceState.HceStateActive;

            this.hceState = newState;
            if (this.callback != null) {
              this.callback.onError(newState);

            }
          }
        }
        break;
      // A connected reader moves Active to Connected; if no service is enabled, NotActive then
      // overrides that, and the block after the switch turns it into Idle or Init.
      case HceStateActive:
        if (hceConnected) {
          newState = HceState.HceStateConnected;

          this.hceState = newState;
          if (this.callback != null) {
            this.callback.onError(newState);

          }
        }
        if (!this.hasActiveServices()) {
          newState = HceState.HceStateNotActive;

          this.hceState = newState;

          if (this.callback != null) {
            this.callback.onError(newState);

          }

        }
        break;
      // On disconnect the listener sees Disconnected, then the state returns to Active and, with
      // NFC on, the registrations queued while the reader was connected are carried out.
      case HceStateConnected:
        if (debugEnabled) {
          log("in state connected, connected:" + hceConnected);

        }
        if (!hceConnected) {
          newState = HceState.HceStateDisconnected;

          this.hceState = newState;
          if (this.callback != null) {
            if (debugEnabled) {
              log("in state connected, but no longer connected");

            }
            this.callback.onError(newState);

          }
          newState = HceState.HceStateActive;

          this.hceState = newState;

          if (this.nfcEnabled) {

            if (debugEnabled) {
              log("checkForPendingHceNotReadyEnabledServices");

            }

            this.processPendingServices();

            if (debugEnabled) {
              log("checkForPendingEnabledServices");

            }

            this.processEnabledServices();

            if (debugEnabled) {
              log("checkForPendingDisabledServices");

            }

            this.processDisabledServices();

          }
        }
        if (debugEnabled) {
          log("in state connected, has active services:" + this.hasActiveServices());

        }
        if (!this.hasActiveServices()) {
          newState = HceState.HceStateNotActive;

          this.hceState = newState;
          if (this.callback != null) {
            this.callback.onError(newState);

          }
        }
        if (debugEnabled) {
          log("in state connected, done");

        }
        break;
      case HceStateErrorGeneral:
        break;
      case HceStateErrorNotSupported:
        break;
      // Reports the disconnect, then settles on Active, or on Idle when no service is enabled.
      case HceStateDisconnected:
        // we were connected but are not anymore
        newState = HceState.HceStateDisconnected;

        this.hceState = newState;
        if (this.callback != null) {
          this.callback.onError(newState);

        }
        // reset the state to active, or to idle when no service is active
        newState = HceState.HceStateActive;

        this.hceState = newState;

        if (!this.hasActiveServices()) {
          newState = HceState.HceStateIdle;

          this.hceState = newState;

          if (this.callback != null) {
            this.callback.onError(newState);

          }
        }
        break;
      default:
        break;
    }
    // Collapses NotActive set by the cases above, so callers never leave this method in NotActive.
    // Example: Active with no enabled service goes to NotActive, then Idle, or Init when NFC is
    // off.
    if (this.hceState == HceState.HceStateNotActive) {
      newState = HceState.HceStateIdle;

      this.hceState = newState;
      if (!this.isNfcEnabled()) {
        newState = HceState.HceStateInit;

        this.hceState = newState;
      }

    }
    if (debugEnabled) {
      log("end of function");

    }
  }

  private void logException(Throwable ex) {
    HceUtils.logException("NfcConnectivity", ex);

  }

  /**
   * Reads the AIDs already registered for the handler in CATEGORY_OTHER, adds this service's
   * select command if missing, and registers the whole list again, since registerAidsForService
   * replaces the previous list for that category. Returns false when the select command cannot be
   * built.
   */
  private boolean registerAid(HceServiceInfo service) {
    List<String> aids =
      cardEmulation.getAidsForService(
        hceHandlerComponent,
        CardEmulation.CATEGORY_OTHER);

    if (aids == null) {
      aids = new ArrayList<String>();

    }

    String aidValue;

    try {
      aidValue = service.getSelectCommand();

    } catch (HceException ex) {
      return false;

    }
    if (!aids.contains(aidValue)) {
      aids.add(aidValue);

    }
    return cardEmulation.registerAidsForService(
      hceHandlerComponent,
      CardEmulation.CATEGORY_OTHER,
      aids);
  }

  private void log(String message) {
    HceUtils.logVerbose("NfcConnectivity", message);

  }

  /**
   * Mirror of registerAid: the select command is taken out of the current list and the rest is
   * written back. Example: [A, B] minus A registers [B]; [A] minus A leaves an empty list, so all
   * AIDs for the category are removed instead.
   */
  private boolean unregisterAid(HceServiceInfo service) {
    List<String> aids =
      cardEmulation.getAidsForService(
        hceHandlerComponent,
        CardEmulation.CATEGORY_OTHER);

    if (aids == null) {
      aids = new ArrayList<String>();

    }

    String aidValue;

    try {
      aidValue = service.getSelectCommand();

    } catch (HceException ex) {
      return false;

    }

    if (aids.contains(aidValue)) {
      aids.remove(aidValue);

    }

    boolean success;

    if (debugEnabled) {
      log("disable AID on NFC");
    }
    if (aids.isEmpty()) {
      success =
        cardEmulation.removeAidsForService(
          hceHandlerComponent,
          CardEmulation.CATEGORY_OTHER);

    } else {
      success =
        cardEmulation.registerAidsForService(
          hceHandlerComponent,
          CardEmulation.CATEGORY_OTHER,
          aids);

    }
    if (!success) {
      if (debugEnabled) {
        log("error during disable AID on NFC");
      }
    }

    return success;

  }

  /**
   * Returns the first entry whose id and AidMode both match, or null; (5, ProjectIdMode) does not
   * match an entry stored as (5, MobileAppIdMode).
   */
  private HceServiceInfo findService(long serviceId, AidMode aidType) {
    if (debugEnabled) {
      log("get Service");

    }
    synchronized (this.lock) {
      if (debugEnabled) {
        log("get Service with lock");
      }
      for (HceServiceInfo service : services) {
        if (service.getServiceId() == serviceId) {
          if (service.getAidType() == aidType) {
            return service;
          }
        }
      }
      if (debugEnabled) {
        log("service no found with lock");
      }
      return null;
    }
  }

  private synchronized void setHceConnected(boolean connected) {
    this.hceConnected = connected;

  }

  /**
   * Requires the handler service to be declared with the BIND_NFC_SERVICE permission and
   * host_apdu_service meta-data, an xml resource named apduservice in the app, and a declared
   * NfcHceExchange service. It then probes CardEmulation by registering a throwaway AID and
   * reports whether that registration succeeded.
   */
  private boolean isHceConfigured() {

    if (packageManager == null) {
      return false;

    }

    try {

      ServiceInfo info =
        packageManager.getServiceInfo(hceHandlerComponent, PackageManager.GET_META_DATA);

      Bundle metaData = info.metaData;
      String permission = info.permission;
      boolean hasHostCardEmulationMetaData = false;

      // Any runtime exception from these lookups reaches checkHceSupport, which catches it and
      // reports no support.
      if (permission != null && permission.equals("android.permission.BIND_NFC_SERVICE")) {

        for (String key : metaData.keySet()) {

          if (key.equals("android.nfc.cardemulation.host_apdu_service")) {

            int xmlResId = context.getResources().getIdentifier(
              "apduservice",
              "xml",
              context.getPackageName());

            if (xmlResId != 0) {
              hasHostCardEmulationMetaData = true;

            }
          }
        }
      }

      // Only used for its lookup: a missing NfcHceExchange declaration throws
      // NameNotFoundException and the method returns false.
      info = packageManager.getServiceInfo(hceExchangeComponent, 0);
      if (!hasHostCardEmulationMetaData) {
        return false;

      }
    } catch (PackageManager.NameNotFoundException ex) {
      return false;

    }

    List<String> aids =
      cardEmulation.getAidsForService(
        hceHandlerComponent,
        CardEmulation.CATEGORY_OTHER);

    if (aids == null) {
      aids = new ArrayList<String>();

    }

    boolean success = false;

    // The probe AID comes from a service with id 0 in ProjectIdMode; it is added to the existing
    // list so that list survives the test.
    HceServiceInfo dummyService = new HceServiceInfo(0, AidMode.ProjectIdMode);

    String aidValue = null;

    try {
      aidValue = dummyService.getSelectCommand();

    } catch (HceFormatException ex) {
      if (debugEnabled) {
        log(ex.getLocalizedMessage());
      }

    }

    aids.add(aidValue);
    success =
      cardEmulation.registerAidsForService(
        hceHandlerComponent,
        CardEmulation.CATEGORY_OTHER,
        aids);

    // On success the probe AID is taken out again and the earlier list is restored, or cleared
    // when it was empty before the probe.
    if (success) {
      // remove the probe AID again
      aids.remove(aidValue);
      if (aids.size() == 0) {
        cardEmulation.removeAidsForService(
          hceHandlerComponent,
          CardEmulation.CATEGORY_OTHER);

      } else {
        cardEmulation.registerAidsForService(
          hceHandlerComponent,
          CardEmulation.CATEGORY_OTHER,
          aids);

      }
    }
    return success;

  }

  /**
   * Runs services.size() passes; each pass takes the last entry that reports isDisabledBusy and
   * removes its AID. Only a successful removal changes the entry to ServiceStateDisabled, so after
   * a failure the same entry is picked again on the next pass.
   */
  private void processDisabledServices() {
    synchronized (lock) {
      AidMode currentAidMode = AidMode.MobileAppIdMode;
      long currentServiceId = 0;
      boolean available;
      HceServiceInfo currentService;
      int servicesSize = services.size();
      for (int i = 0; i < servicesSize; i++) {
        available = false;
        synchronized (lock) {

          for (HceServiceInfo service : services) {
            if (service.isDisabledBusy()) {
              available = true;
              currentServiceId = service.getServiceId();
              currentAidMode = service.getAidType();
            }
          }
        }
        if (available) {
          currentService = findService(currentServiceId, currentAidMode);
          if (currentService != null) {
            if (this.unregisterAid(currentService)) {
              // service has been disabled, change the state from disabled-busy
              // to disabled
              currentService.setState(HceServiceState.ServiceStateDisabled);
            }
          }
        }
      }
    }
  }

  /**
   * Same pass structure for entries that report isEnabledBusy: each successful registration marks
   * the entry enabled, moves the machine to Active if it was not there, and sends
   * onMessageReceived. A failed registration leaves the entry unchanged.
   */
  private void processEnabledServices() {
    synchronized (lock) {
      AidMode currentAidMode = AidMode.MobileAppIdMode;
      long currentServiceId = 0;
      boolean available;
      HceServiceInfo currentService;
      HceState newState;
      int servicesSize = services.size();
      for (int i = 0; i < servicesSize; i++) {
        available = false;
        for (HceServiceInfo service : services) {
          if (service.isEnabledBusy()) {
            available = true;
            currentServiceId = service.getServiceId();
            currentAidMode = service.getAidType();
          }
        }
        if (available) {
          currentService = findService(currentServiceId, currentAidMode);
          if (currentService != null) {
            if (this.registerAid(currentService)) {
              // this has been enabled -> enter the active state
              if (this.hceState != HceState.HceStateActive) {
                newState = HceState.HceStateActive;

                this.hceState = newState;
                if (this.callback != null) {
                  this.callback.onError(newState);

                }
              }
              currentService.setState(HceServiceState.ServiceStateEnabled);
              if (this.callback != null) {
                this.callback.onMessageReceived(currentServiceId, currentAidMode);

              }
            }
          }
        }
      }
    }
  }

  /**
   * Handles entries that report isNotReady in the same way as processEnabledServices, but stops as
   * soon as a pass finds no such entry instead of always running services.size() passes.
   */
  private void processPendingServices() {
    synchronized (lock) {
      HceState newState;
      AidMode currentAidMode = AidMode.MobileAppIdMode;
      long currentServiceId = 0;
      boolean available = false;
      HceServiceInfo currentService;
      int servicesSize = services.size();
      for (int i = 0; i < servicesSize; i++) {
        available = false;
        for (HceServiceInfo service : services) {
          if (service.isNotReady()) {
            available = true;
            currentServiceId = service.getServiceId();
            currentAidMode = service.getAidType();
          }
        }
        if (!available) {
          break;
        }
        currentService = findService(currentServiceId, currentAidMode);
        if (currentService != null) {
          if (this.registerAid(currentService)) {
            // this has been enabled -> enter the active state
            if (this.hceState != HceState.HceStateActive) {
              newState = HceState.HceStateActive;

              this.hceState = newState;
              if (this.callback != null) {
                this.callback.onError(newState);

              }
            }
            currentService.setState(HceServiceState.ServiceStateEnabled);
            if (this.callback != null) {
              this.callback.onMessageReceived(currentServiceId, currentAidMode);

            }
          }
        }
      }
    }
  }

  /**
   * Checks in order: emulator, adapter present, the NFC host card emulation system feature, then
   * isHceConfigured. The first failing check returns false, and any exception on the way also
   * yields false.
   */
  private boolean checkHceSupport() {
    try {

      // On an emulator every other check is skipped and support is reported.
      if (HceUtils.isEmulator()) {
        return true;

      }

      if (this.nfcAdapter == null) {
        return false;
      }

      boolean result = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
      if (debugEnabled) {
        log("HCE Support: Package Manager reports " + result);

      }
      if (!result) {
        return false;

      }
      result = this.isHceConfigured();
      if (debugEnabled) {
        log("HCE Support: Check config reports " + result);

      }

      if (!result) {
        return false;

      } else {
        if (debugEnabled) {
          log("HCE Support: HCE supported ");

        }
        return true;

      }
    } catch (Exception ex) {
      if (debugEnabled) {
        log(ex.getLocalizedMessage());
      }
    }
    return false;

  }

  /**
   * Writes nfcAdapterState as a side effect: Off first, then On only when an adapter exists and
   * reports enabled; the return value matches that state.
   */
  private synchronized boolean readNfcAdapterState() {

    this.nfcAdapterState = NfcAdapterState.NfcAdapterStateOff;

    if (this.nfcAdapter == null) {
      if (debugEnabled) {
        log("No NFC Adapter found");

      }
      return false;

    } else {
      boolean result = this.nfcAdapter.isEnabled();
      if (result) {
        this.nfcAdapterState = NfcAdapterState.NfcAdapterStateOn;

      }
      return result;

    }
  }

  /**
   * Removes every AID silently, then drops the service binding and the adapter receiver, so this
   * instance stops getting adapter broadcasts afterwards.
   */
  @Override
  public void onReady()
    throws RemoteException {
    // silently remove all services and release the service binding
    this.removeAllAids(true);
    this.unbindAndUnregister();

  }

  /**
   * Maps the type byte to an AidMode, checks the service under lock, then forwards outside it. An
   * unknown service or one that is not exactly ServiceStateEnabled gets the fixed reply through
   * sendResponse, and its data never reaches the listener.
   */
  @Override
  public void onAidEvent(long serviceId, byte type, String uuidString, byte[] data)
    throws RemoteException {
    if (debugEnabled) {
      log("--> Data in HCE Lib received:\n" + HceUtils.toHex(data));
    }
    // find the service
    AidMode aidType = AidMode.ProjectIdMode;
    // type = 0x01 then MobileAppId otherwise ProjectId
    if (type == 0x01) {
      aidType = AidMode.MobileAppIdMode;
    }
    synchronized (lock) {
      HceServiceInfo service = this.findService(serviceId, aidType);
      if (service == null) {
        // service is not found
        if (debugEnabled) {
          log("Service not found");
        }
        this.sendResponse(serviceId, aidType, unknownStatusBytes);
        return;
      }
      if (service.getState() != HceServiceState.ServiceStateEnabled) {
        // the service has the wrong state
        if (debugEnabled) {
          log("Service has wrong state -> State:" + service.getState());
        }
        this.sendResponse(serviceId, aidType, unknownStatusBytes);
        return;
      }
      // forward the data
    }
    // UUID.fromString throws IllegalArgumentException for a malformed string; the stored UUID is
    // what later sendResponse calls attach to their replies.
    this.sessionUuid = UUID.fromString(uuidString);
    if (this.callback != null) {
      this.callback.onReceiveWithData(serviceId, aidType, data, this.sessionUuid);
      this.callback.onSendRequest(serviceId, aidType, this.sessionUuid);
    }

  }

  /**
   * Marks the reader session as ended; the next pass takes Connected to Disconnected and then to
   * Active or Idle.
   */
  @Override
  public void onErrorCode(int errorCode)
    throws RemoteException {
    this.setHceConnected(false);
    this.processStateMachine();

  }

  /**
   * Marks a reader as connected; an Active machine moves to Connected on the pass that follows.
   */
  @Override
  public void onApduResponse(long serviceId, byte type, byte[] data)
    throws RemoteException {
    if (debugEnabled) {
      log("--> Connected to reader");
    }
    this.setHceConnected(true);
    this.processStateMachine();

  }

  @Override
  public IBinder asBinder() {
    return null;
  }

  /**
   * Throws when no entry matches. A busy entry is left in place without error. An enabled entry is
   * disabled first, and if disableAid returns false, for example while a reader is connected, the
   * entry stays in the list. Otherwise the entry is removed and, unless silent, onReceiveAck is
   * sent.
   */
  public synchronized void removeAid(long serviceId, AidMode aidType, boolean silent)
    throws HceException {

    synchronized (lock) {
      if (debugEnabled) {
        log("Remove AID, silent:" + silent);

      }
      HceServiceInfo service = this.findService(serviceId, aidType);
      if (service == null) {
        throw new HceException("Service not found");
      }
      if (service.isBusy()) {
        if (debugEnabled) {
          log("service is in busy state..");
        }
        return;
      } else {
        if (service.isEnabled()) {
          // disableAid also throws HceException when CardEmulation refuses the removal, which
          // propagates out of this method.
          if (!this.disableAid(service.getServiceId(), service.getAidType(), silent)) {
            return;
          }
          if (silent) {
            service.setState(HceServiceState.ServiceStateDisabled);
          } else {
            this.processStateMachine();
          }
        }
        services.remove(service);
        if (!silent && this.callback != null) {
          this.callback.onReceiveAck(service.getServiceId(), service.getAidType());
        }
      }
    }

  }

  /**
   * Adding an existing pair does not create a duplicate: the entry is reset to ServiceStateAdded.
   * Either way the listener gets onAck. No AID is registered until enableAid is called.
   */
  public void addAid(long serviceId, AidMode aidType)
    throws HceException {

    synchronized (lock) {
      if (debugEnabled) {
        log("add AID ");

      }
      HceServiceInfo service = this.findService(serviceId, aidType);
      if (service != null) {
        service.setState(HceServiceState.ServiceStateAdded);
      } else {
        service = new HceServiceInfo(serviceId, aidType);
        service.setState(HceServiceState.ServiceStateAdded);
        services.add(service);

      }
      if (callback != null) {
        callback.onAck(service.getServiceId(), service.getAidType());
      }
    }
  }

  /**
   * Returns true only when the AID was registered right away. With no reader connected but NFC off
   * or HCE unsupported, the entry is marked not ready for processPendingServices; with a reader
   * connected it is marked busy for a later pass. A failed direct registration throws, which also
   * skips the state machine run at the end.
   */
  public synchronized boolean enableAid(long serviceId, AidMode aidType)
    throws HceException {
    boolean success;
    synchronized (lock) {

      if (debugEnabled) {
        log("enable AID called");
      }
      HceServiceInfo service = this.findService(serviceId, aidType);
      if (service == null) {
        throw new HceException("Service not found");
      }
      success = false;

      if (!this.isHceConnected()) {
        if (this.isNfcEnabled() && this.isHceSupported()) {
          success = this.registerAid(service);
          if (success) {
            service.setState(HceServiceState.ServiceStateEnabled);
          } else {
            // unable to enable

            throw new HceException("Unable to enable service with identifier " + service.getServiceId() + " and mode " + service.getAidType());
          }
        } else {
          // HCE is not ready; the AID is registered later in processStateMachine
          service.setState(HceServiceState.ServiceStateEnabled_HCE_not_ready);
        }
      } else {
        // a reader is connected; the AID is registered later in
        // processStateMachine

        service.setState(HceServiceState.ServiceStateEnabled_HCE_busy);
      }
      if (success && this.callback != null) {
        this.callback.onMessageReceived(service.getServiceId(), service.getAidType());

      }
    }
    // Runs after the locked block so queued entries, including this one, get a chance to be
    // registered on this call.
    this.processStateMachine();
    return success;

  }

  /**
   * Returns true only when the AID was removed right away; with a reader connected the entry is
   * marked ServiceStateDisabled_HCE_busy and false is returned. A failed direct removal throws.
   * The state machine runs after the lock is released, as in enableAid.
   */
  public synchronized boolean disableAid(long serviceId, AidMode aidType, boolean silent)
    throws HceException {
    boolean success;
    synchronized (lock) {
      if (debugEnabled) {
        log("disable AID called");

      }

      HceServiceInfo service = this.findService(serviceId, aidType);
      if (service == null) {
        throw new HceException("Service not found");
      }
      if (debugEnabled) {
        log("disable AID called after get service");

      }

      // Read before the state is changed: onMessageSent is only sent for a service that was not already
      // waiting in a queue.
      boolean pending = false;
      pending = service.isDisabledBusy() || service.isEnabledBusy() || service.isNotReady();

      if (!this.isHceConnected()) {
        success = this.unregisterAid(service);
        if (success) {
          service.setState(HceServiceState.ServiceStateDisabled);
        } else {
          // unable to disable

          throw new HceException("Unable to disable service with identifier " + service.getServiceId() + " and mode " + service.getAidType());
        }
      } else {
        // a reader is connected; the AID is removed later in
        // processStateMachine

        service.setState(HceServiceState.ServiceStateDisabled_HCE_busy);
        // processDisabledServices removes this AID on a later pass, once the reader has
        // disconnected.
        success = false;
      }
      if (debugEnabled) {
        log("disable AID called with status " + success + " pending service: " + pending);

      }
      if (!pending && this.callback != null) {
        this.callback.onMessageSent(service.getServiceId(), service.getAidType());

      }
    }
    this.processStateMachine();

    if (debugEnabled) {
      log("return disable AID called with status " + success);

    }
    return success;

  }

  /**
   * Sends the data to the bound service when there is one; a RemoteException is only logged. The
   * listener is told about the reply even when nothing could be transmitted, using the sessionUuid
   * from the last accepted event.
   */
  public void sendResponse(long serviceId, AidMode aidType, byte[] data) {
    try {
      if (hceServiceBound) {
        hceService.transmit(data);
      } else {
        if (debugEnabled) {
          log("Service not found...");
        }
      }
    } catch (RemoteException e) {
      if (debugEnabled) {
        this.logException(e);
      }
    }
    // forward the message
    if (callback != null)
      this.callback.onSendRequestWithData(serviceId, aidType, data, this.sessionUuid);

  }

  /**
   * Returns without changes when card emulation or the handler component is missing; the
   * constructor sets both, so normally every entry is attempted. The silent flag is passed to each
   * removeAid call.
   */
  public synchronized void removeAllAids(boolean silent) {

    synchronized (this.lock) {
      if (debugEnabled) {
        log("Remove all AIDs -> silent:" + silent);

      }
      if (this.cardEmulation == null) {
        return;
      }
      if (this.hceHandlerComponent == null) {
        return;
      }

      // Entries are copied first because removeAid takes entries out of services, and changing the
      // list while iterating it would throw.
      List<HceServiceInfo> copyServices = new ArrayList<HceServiceInfo>(services);
      // removeAid returns without removing busy services, so those stay in the list, and any
      // HceException is dropped so the remaining entries are still handled.
      for (HceServiceInfo entry : copyServices) {
        {
          try {
            this.removeAid(entry.getServiceId(), entry.getAidType(), silent);
          } catch (HceException e) {
            // ignored
          }
        }
      }
    }
  }
}
