/*
 * Keeps one process-wide binding to a command service in the separate payment app package and
 * carries commands in both directions. init starts that app's activity and then, 100 ms later on
 * the main thread, binds the service and sends an SDK-init command. Outgoing commands go through
 * sendCommandToServer, which stores one command and rebinds while no service is connected; the
 * connection callback registers this client and then resends the stored command. Keys pushed back
 * by the service arrive through the callback stub and become command objects that run on the main
 * thread.
 */
package com.vivo.unionpay.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.vivo.unionpay.aidl.IClientCallback;
import com.vivo.unionpay.aidl.ICommandService;
import com.vivo.unionpay.sdk.command.Command;
import com.vivo.unionpay.sdk.command.LocalCommand;
import com.vivo.unionpay.sdk.command.LoginResultCommand;
import com.vivo.unionpay.sdk.command.PayResultCommand;
import com.vivo.unionpay.sdk.command.CloseCommand;
import com.vivo.unionpay.sdk.command.ServerCommand;
import com.vivo.unionpay.sdk.command.ServerEventCommand;
import com.vivo.unionpay.sdk.command.SdkInitCommand;
import com.vivo.unionpay.utils.Logger;

public class CommandClient {

    /**
     * Created lazily by getInstance and shared by every caller in the process, so the binding and
     * pending command are global.
     */
    private static CommandClient instance;
    private Context context;
    private Handler handler;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; sendCommandToServer
     * treats null as the signal to store the command and rebind instead of sending.
     */
    private ICommandService commandService;
    /**
     * Holds at most one command sent while disconnected, so a second such send replaces the first;
     * onServiceConnected resends it and then clears it.
     */
    private Command pendingCommand;


    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            Logger.d("CommandClient", "onServiceConnected");
            commandService = ICommandService.Stub.asInterface(iBinder);
            boolean result = false;
            try {
                // Registration comes before the stored command is resent, so the service already
                // has the client callback when that command arrives; a RemoteException only leaves
                // result false for the log and does not stop the resend below.
                commandService.registerClient(clientCallback, context.getPackageName(), 80);
                commandService.registerProcessDeath(new Binder(), context.getPackageName());
                result = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            Logger.i("CommandClient", "onServiceConnected, register = " + result);
            // commandService is already set at this point, so the resend takes the connected path;
            // a stored LocalCommand is executed here in this process rather than sent.
            if (pendingCommand != null) {
                sendCommandToServer(context.getPackageName(), pendingCommand);
                pendingCommand = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.i("CommandClient", "onServiceDisconnected, name = " + componentName);
            commandService = null;
        }
    };

    /**
     * Binder calls land on a binder thread; onServerCommand posts the actual work to the
     * main-looper handler.
     */
    private IClientCallback.Stub clientCallback = new IClientCallback.Stub() {
        @Override
        public void doCommandCallback(int commandKey, String params) throws RemoteException {
            onServerCommand(commandKey, params);
        }
    };


    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized CommandClient getInstance() {
        if (instance == null) {
            instance = new CommandClient();
        }
        return instance;
    }


    private CommandClient() {

    }

    /**
     * Keeps the application context so the singleton holds no Activity. Calling init again, as
     * UnionManager does after the payment app is reinstalled, replaces the handler, starts the
     * activity again and schedules another bind plus init command.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        this.handler = new Handler(this.context.getMainLooper());
        pullUpUnionActivity();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean result = bindCommandService();
                Logger.d("CommandClient", "init, result = " + result);
                sendCommandToServer(CommandClient.this.context.getPackageName(), new SdkInitCommand());
            }
        }, 100);
    }

    private boolean bindCommandService() {
        // The service is addressed by action, package and component together; bindService returns
        // false when it cannot be bound, for example when that package is absent, and
        // BIND_AUTO_CREATE starts the service if it is not running.
        Intent intent = new Intent("com.vivo.unionpay.aidl.commandservice");
        intent.setPackage("com.vivo.unionpay");
        ComponentName componentName = new ComponentName("com.vivo.unionpay", "com.vivo.unionpay.aidl.CommandService");
        intent.setComponent(componentName);
        return context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void pullUpUnionActivity() {
        // Any exception, including ActivityNotFoundException when the app is missing, is only
        // logged, so init still goes on to the delayed bind.
        try {
            Intent intent = new Intent();
            ComponentName componentName = new ComponentName("com.vivo.unionpay", "com.vivo.unionpay.ui.UnionActivity");
            intent.setComponent(componentName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.e("CommandClient", "doPullup is failed");
        }
    }

    /**
     * Disconnected: nothing is sent now; the command is stored and a bind is attempted. Connected:
     * a LocalCommand runs through execute() and never reaches doCommand, any other command is sent
     * with its key and params, and a RemoteException is logged and the command dropped.
     */
    public void sendCommandToServer(String clientPkg, Command command) {
        if (commandService == null) {
            Logger.w("CommandClient", "sendCommandToServer error, remoteService is null! command = " + command.getClass().getSimpleName());
            pendingCommand = command;
            boolean result = bindCommandService();
            Logger.w("CommandClient", "sendCommandToServer, result = " + result);
        } else {
            if (command instanceof LocalCommand) {
                ((LocalCommand) command).execute();
                return;
            }
            try {
                commandService.doCommand(command.getCommandKey(),clientPkg,command.getCommandParams(),80);
            } catch (RemoteException e) {
                Logger.i("CommandClient", "sendCommandToServer exception: ", e);
            }
        }
    }

    /**
     * Key 10001 builds a PayResultCommand, 10002 a LoginResultCommand, 10003 a CloseCommand and
     * 10005 a ServerEventCommand; any other key, 10004 included, is only logged. The chosen
     * command runs later on the main thread with the application context and the raw data string.
     */
    public void onServerCommand(int commandKey, final String data) {
        ServerCommand serverCommand = null;
        switch (commandKey) {
            case 10001:
                serverCommand = new PayResultCommand();
                break;

            case 10002:
                serverCommand = new LoginResultCommand();
                break;

            case 10003:
                serverCommand = new CloseCommand();
                break;


            case 10005:
                serverCommand = new ServerEventCommand();
                break;
            default:
                break;
        }

        if (serverCommand != null) {
            final ServerCommand finalCommand = serverCommand;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finalCommand.execute(context, data);
                }
            });
        } else {
            Logger.e("CommandClient", "onReceiveServerCommand, null command, commandKey = " + commandKey);
        }
    }
}
