package ca.solreno.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ca.solreno.scan.api.ApiService;
import ca.solreno.scan.api.ClaimInfo;
import ca.solreno.scan.api.ErrorMessage;
import ca.solreno.scan.api.ErrorMessageResponse;
import ca.solreno.scan.api.SendClaimInfoResponse;
import ca.solreno.scan.api.VehicleInfoRequest;
import ca.solreno.scan.api.VehicleInfoResponse;
import ca.solreno.scan.obd.commands.control.VinCommand;
import ca.solreno.scan.obd.commands.protocol.EchoOffCommand;
import ca.solreno.scan.obd.commands.protocol.ObdRawCommand;
import ca.solreno.scan.obd.commands.protocol.ObdResetCommand;
import ca.solreno.scan.obd.commands.protocol.SelectProtocolCommand;
import ca.solreno.scan.obd.enums.ObdProtocols;
import ca.solreno.scan.obd.exceptions.UnableToConnectException;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;

public class BluetoothService implements IServiceCommand {

  private final ApiService mApiService;
  // For logging
  private static String TAG = "BluetoothService";
  private String mFrameNumber;

  public  boolean mShouldOpenHood;
  public  Integer mDlcType;
  private Context mContext;

  // For connecting with Bluetooth device
  private BluetoothAdapter        btAdapter;
  private String                  btDeviceAddress;
  private BluetoothSocket         btSocket;
  private BluetoothDevice         btConnectedDevice;
  private static final UUID       MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  //VIN Details
  private String mVin;
  private String mMake;
  private String mModel;
  private int mYear;
  private String mCountryCode;

  private String mClientOrganizationKey;

  public boolean claimInfoSentToServer;

  // Background tasks
  private ProcessVinTask processVinTask;
  private CrashScanTask crashScanTask;

  private class GetVinTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... params) {
      Log.d("GetVinTask", "Starting service...");
      boolean success = false;
      // Runs only with an open socket; without one it reports connection status 102 and returns
      // false, so ProcessVinTask is never started.
      if (btSocket != null && !isCancelled()) {
        resetServiceVariables();
        success = true;
        try {
          sendProgressUpdate(2, mContext.getString(R.string.requesting_vin));

          // Reset, echo off and automatic protocol selection run in this order before the VIN
          // request, with a pause after each so the adapter has settled before the next command is
          // written.
          new ObdResetCommand().run(btSocket.getInputStream(), btSocket.getOutputStream());
          Thread.sleep(1000);
          new EchoOffCommand().run(btSocket.getInputStream(), btSocket.getOutputStream());
          Thread.sleep(500);
          new SelectProtocolCommand(ObdProtocols.AUTO).run(btSocket.getInputStream(), btSocket.getOutputStream());
          Thread.sleep(500);

          VinCommand vinCommand = new VinCommand();

          if (!isCancelled()) {
            vinCommand.run(btSocket.getInputStream(), btSocket.getOutputStream());
            mVin = vinCommand.getFormattedResult();
            // An empty VIN ends the task here with false, so the success handling below and
            // ProcessVinTask are skipped.
            if (mVin.isEmpty()) {
              sendErrorMessage(2, "retrieval failed");
              return false;
            }
          }
          else {
            success = false;
          }

        }
        catch (StringIndexOutOfBoundsException e) { //device might have glitched, try again
          try {
            Log.d(TAG, "VIN = OK Error!");
            // Sends a raw adapter command and waits, then requests the VIN once more with the same
            // empty check.
            new ObdRawCommand("ATBD").run(btSocket.getInputStream(), btSocket.getOutputStream());
            Thread.sleep(1000);
            VinCommand vinCommand = new VinCommand();
            if (!isCancelled()) {
              vinCommand.run(btSocket.getInputStream(), btSocket.getOutputStream());
              mVin = vinCommand.getFormattedResult();
              if (mVin.isEmpty()) {
                sendErrorMessage(2, "retrieval failed");
                return false;
              }
            }
            else {
              success = false;
            }
          }
          catch (Exception e2) { //device still didnt work
            e2.printStackTrace();
            try {
              // This last attempt has no empty check, so if it returns, success stays true and
              // ProcessVinTask's length check is what rejects a short or empty VIN.
              VinCommand vinCommand1 = new VinCommand();
              if (!isCancelled()) {
                vinCommand1.run(btSocket.getInputStream(), btSocket.getOutputStream());
                mVin = vinCommand1.getFormattedResult();
              }
              else {
                success = false;
              }
            }
            catch (UnableToConnectException e3) { //connectivity exception
              e3.printStackTrace();
              sendErrorMessage(2, e3.getMessage());
              success = false;
            }
            catch (Exception e4) {
              e4.printStackTrace();
              Log.d(TAG, "VIN Retrieval Retry Failed");
              success = false;
            }
          }
        }
        catch (Exception e) { //something else happened, most likely Bluetooth disconnection
          e.printStackTrace();
          // Socket closed and broken pipe errors pass the exception text on; any other error is
          // reported with the generic message.
          if (!e.toString().toLowerCase().contains("socket closed") && !e.toString().toLowerCase().contains("broken pipe")) {
            sendErrorMessage(2, "retrieval failed");
          }
          else {
            sendErrorMessage(2, e.toString());
          }
          success = false;
        }

        // Clearing the previous vehicle details makes ProcessVinTask take the lookup-by-VIN
        // branch, because it tests mMake for null.
        if (success) { //reset variables based on if this task succeeds or not
          mFrameNumber = null;
          mMake = null;
          mYear = 0;
          mModel = null;
          mDlcType = null;
          mShouldOpenHood = false;
        }
      }
      // must return true (if no errors) in order to initiate ProcessVinTask
      else {
        sendConnectionUpdate(2, 102);
      }
      return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // onPostExecute runs on the main thread, which is where the next AsyncTask has to be started
      // from.
      if (result) {
        clearFrameNumber();
        processVinTask = new ProcessVinTask();
        processVinTask.execute();
      }
    }

    @Override
    protected void onCancelled() {
      sendTaskCancelCompletion();
    }

  }

  /**
   * Checks the VIN, then fetches vehicle details. If mMake is null it looks them up from the VIN
   * alone; otherwise it posts the stored make, year and model and fills in only the DLC type and
   * hood flag.
   */
  private class ProcessVinTask extends AsyncTask {

    @Override
    protected String doInBackground(Object[] params) {
      // The analyzing progress step is sent only while no frame number is set.
      if (mFrameNumber == null) {
        sendProgressUpdate(3,
          mContext.getString(R.string.analyzing_vin));
      }

      if (!isCancelled()) {
        if (mMake == null) {
          // normally 17 characters in length
          if (mVin.length() != 17) {
            sendErrorMessage(3, "retrieval failed");
            Log.e("Warning","Incorrect VIN Length");
            return null;
          }
          // must contain only letters and digits
          else {
            for (int i = 0; i < 17; i++) {
              // isLetterOrDigit also accepts lowercase letters, but those are then rejected by
              // checkDigit, whose table holds only uppercase letters.
              if (!Character.isLetterOrDigit(mVin.charAt(i))) {
                if (!isCancelled()) {
                  sendErrorMessage(3, "retrieval failed");
                  Log.e("Warning","VIN Contains Invalid Characters");
                  return null;
                }
                else {
                  break;
                }
              }
            }
          }

          // checkDigit fails only on a character with no value, such as I, O or Q; a wrong check
          // digit is only logged and still passes.
          if (!checkDigit(mVin) && !isCancelled()) {
            sendErrorMessage(3, "retrieval failed");
            Log.e("Warning","VIN Contains Invalid Characters");
            return null;
          }

          sendVin(mVin);

          Call<VehicleInfoResponse> vehicleInfoResponseCall =
            mApiService.getVehicleInfo(mVin, mCountryCode);

          try {
            VehicleInfoResponse response = vehicleInfoResponseCall.execute().body();
            // A null body, such as from an unsuccessful HTTP response, is reported as needing
            // internet, the same as an unknown host.
            if (response != null && !isCancelled()) {
              //If promptUser is true, show dialog
              if (response.promptUser) {
                showModelSelectDialog();
              } else {
                // Save information from response
                String descriptiveName = response.year + " " + response.make + " " + response.model;
                mYear = response.year;
                mMake = response.make;
                mModel = response.model;
                mDlcType = response.dlcType;
                mShouldOpenHood = response.shouldOpenHood;
                sendVehicleInfo(descriptiveName);
              }
            }
            else {
              sendErrorMessage(3, mContext.getString(R.string.internet_required));
            }
          } catch (UnknownHostException e) {
            sendErrorMessage(3, mContext.getString(R.string.internet_required));
          } catch (Exception e) {
            if (!isCancelled()) {
              showModelSelectDialog();
            }
          }

        } else {
          // Make and model previously found
          VehicleInfoRequest vehicleInfoRequest = new VehicleInfoRequest();
          vehicleInfoRequest.make = mMake;
          vehicleInfoRequest.year = mYear;
          vehicleInfoRequest.model = mModel;

          Call<VehicleInfoResponse> vehicleInfoResponseCall = mApiService.postVehicleInfo(mVin, mCountryCode, vehicleInfoRequest);

          try {
            VehicleInfoResponse response = vehicleInfoResponseCall.execute().body();
            //Save information from response
            mDlcType = response.dlcType;
            mShouldOpenHood = response.shouldOpenHood;
            String descriptiveName = mYear + " " + mMake + " " + mModel;
            sendVehicleInfo(descriptiveName);
          } catch (Exception e) {
            sendErrorMessage(3, mContext.getString(R.string.internet_required));
          }
        }
      }
      return null;
    }

    @Override
    protected void onCancelled() {
      sendTaskCancelCompletion();
    }

    // Returns false if any character has no check digit value; the check digit itself is only logged
    private boolean checkDigit(String thisVin) {
      // Position 9 (index 8) has weight 0 because it holds the check digit, so it adds nothing to
      // the sum.
      int[] weightFactors = {8,7,6,5,4,3,2,10,0,9,8,7,6,5,4,3,2};
      HashMap<Character, Integer> letters = new HashMap<>();
      int sum = 0;
      boolean valid = true;
      letters.put('A',1);
      letters.put('B',2);
      letters.put('C',3);
      letters.put('D',4);
      letters.put('E',5);
      letters.put('F',6);
      letters.put('G',7);
      letters.put('H',8);
      letters.put('J',1);
      letters.put('K',2);
      letters.put('L',3);
      letters.put('M',4);
      letters.put('N',5);
      letters.put('P',7);
      letters.put('R',9);
      letters.put('S',2);
      letters.put('T',3);
      letters.put('U',4);
      letters.put('V',5);
      letters.put('W',6);
      letters.put('X',7);
      letters.put('Y',8);
      letters.put('Z',9);
      letters.put('0',0);
      letters.put('1',1);
      letters.put('2',2);
      letters.put('3',3);
      letters.put('4',4);
      letters.put('5',5);
      letters.put('6',6);
      letters.put('7',7);
      letters.put('8',8);
      letters.put('9',9);
      Integer number;
      for (int i = 0; i < 17; i++) {
        number = (letters.get(thisVin.charAt(i)));
        if (number == null) {
          valid = false;
          break;
        } else {
          sum = sum + number * weightFactors[i];
        }
      }

      if (valid) {
        // A remainder of 10 is written as 'X'. For example, a sum of 351 gives 351 % 11 = 10, so
        // index 8 must be 'X'; a remainder of 0 to 9 must equal the digit there.
        int checksum = sum % 11;
        if (checksum == 10 && thisVin.charAt(8) == 'X') {
          Log.d("VIN", thisVin + " - Valid");
        } else if (checksum == Character.getNumericValue(thisVin.charAt(8))) {
          Log.d("VIN", thisVin + " - Valid");
        } else {
          Log.e("Warning","Invalid Check Digit in VIN");
        }
      }
      return valid;
    }
  }

  /**
   * Connects to the device whose address is in btDeviceAddress and reports status 101 on start,
   * 100 on success and 102 on failure.
   */
  private class ConnectTask extends AsyncTask {

    @Override
    protected Object doInBackground(Object[] params) {
      connect((String) params[0]);
      return null;
    }

    private void connect(String macAddress) {
      sendConnectionUpdate(1, 101);

      // make sure valid mac address, if true start connecting
      if (BluetoothAdapter.checkBluetoothAddress(btDeviceAddress)) {
        // closes the socket if already connected with a device
        if (btSocket != null) {
          try {
            btSocket.close();
          } catch (IOException e) {
            Log.e(TAG, "Error while closing socket");
            e.printStackTrace();
          }
        }
        btSocket = null;
        btConnectedDevice = null;

        // create and connect to socket for the device
        btConnectedDevice = btAdapter.getRemoteDevice(btDeviceAddress);

        // Discovery is cancelled before connecting because an ongoing discovery slows down or
        // disrupts a connection attempt.
        btAdapter.cancelDiscovery();
        sendProgressUpdate(1,
          mContext.getString(R.string.establishing_connection));

        try {
          btConnectedDevice.createBond();
          btSocket = btConnectedDevice.createRfcommSocketToServiceRecord(MY_UUID);
          btSocket.connect();
          Log.d(TAG, "Connected with Bluetooth");
          sendConnectionUpdate(1, 100);
        } catch (IOException e) {
          btSocket = null;
          // The stored address is cleared on failure, so the next attempt fails the address check
          // until a new address is set.
          btDeviceAddress = null;
          sendConnectionUpdate(1, 102);
        }
      }
      else {
        sendConnectionUpdate(1, 102);
      }
    }
  }

  private class SendErrorToServerTask extends AsyncTask<Void, Void, Boolean> {
    private ClearableCookieJar cookieJar;
    private ErrorMessage errorMessage;

    /**
     * The VIN and organization key are captured when the task is built, not when it runs.
     */
    private SendErrorToServerTask(List<String> errorDetailsList) {
      cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(
        mContext.getApplicationContext()));
      errorMessage = new ErrorMessage(mVin, mClientOrganizationKey, errorDetailsList);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      Boolean sentSuccessfully = false;
      Call<ErrorMessageResponse> errorMessageResponseCall =
        mApiService.sendErrorToServer(errorMessage);
      try {
        ErrorMessageResponse response = errorMessageResponseCall.execute().body();
        Log.d(TAG, "SendErrorToServer Done");
        // This is true as soon as the call returns; the response body is never read.
        sentSuccessfully = true;
      } catch (Exception e) {
        e.printStackTrace();
      }
      return sentSuccessfully;
    }

    @Override
    protected void onCancelled() {
      sendTaskCancelCompletion();
    }

  }

  /**
   * Sends the claim form together with the current VIN, read when the task runs, then starts
   * CrashScanTask.
   */
  private class SendClaimInfoToServerTask extends AsyncTask<Void, Void, Boolean> {
    private ClearableCookieJar cookieJar;

    private final String organizationKey;
    private final boolean isTestScan;
    private final String claimNumber;
    private final String policyNumber;
    private final String stockNumber;
    private final String licensePlate;
    private final int odometerReading;
    private final String odometerReadingUnit;
    private final int postedSpeedLimit;
    private final String speedUnit;
    private final int numberOfOccupants;
    private final Boolean wasStationary;
    private final double latitude;
    private final double longitude;
    private final String address;
    private final String notes;
    private final String reportedVin;

    private SendClaimInfoToServerTask(String organizationKey, boolean isTestScan,
                                      String claimNumber, String policyNumber, String stockNumber,
                                      String licensePlate, int odometerReading,
                                      String odometerReadingUnit, int postedSpeedLimit,
                                      String speedUnit, int numberOfOccupants,
                                      Boolean wasStationary, double latitude, double longitude,
                                      String address, String notes, String reportedVin) {
      cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(
        mContext.getApplicationContext()));
      this.organizationKey = organizationKey;
      this.isTestScan = isTestScan;
      this.claimNumber = claimNumber;
      this.policyNumber = policyNumber;
      this.stockNumber = stockNumber;
      this.licensePlate = licensePlate;
      this.odometerReading = odometerReading;
      this.odometerReadingUnit = odometerReadingUnit;
      this.postedSpeedLimit = postedSpeedLimit;
      this.speedUnit = speedUnit;
      this.numberOfOccupants = numberOfOccupants;
      this.wasStationary = wasStationary;
      this.latitude = latitude;
      this.longitude = longitude;
      this.address = address;
      this.notes = notes;
      this.reportedVin = reportedVin;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      Boolean sentSuccessfully = false;

      if (!isCancelled()) {
        sendProgressUpdate(5,
          mContext.getString(R.string.sending_claim_info));

        ClaimInfo claimInfo = new ClaimInfo();
        claimInfo.vin = mVin;
        claimInfo.organizationKey = organizationKey;
        claimInfo.isTestScan = isTestScan;
        claimInfo.claimNumber = claimNumber;
        claimInfo.policyNumber = policyNumber;
        claimInfo.stockNumber = stockNumber;
        claimInfo.licensePlate = licensePlate;
        claimInfo.odometerReading = odometerReading;
        claimInfo.odometerReadingUnit = odometerReadingUnit;
        claimInfo.postedSpeedLimit = postedSpeedLimit;
        claimInfo.speedUnit = speedUnit;
        claimInfo.numberOfOccupants = numberOfOccupants;
        claimInfo.wasStationary = wasStationary;
        claimInfo.latitude = latitude;
        claimInfo.longitude = longitude;
        claimInfo.address = address;
        claimInfo.notes = notes;
        claimInfo.reportedVin = reportedVin;

        Call<SendClaimInfoResponse> sendClaimInfoResponseCall =
          mApiService.sendClaimInfo(claimInfo);

        try {
          SendClaimInfoResponse response = sendClaimInfoResponseCall.execute().body();
          // claimInfoSentToServer holds the server's success flag, while sentSuccessfully only
          // means the call returned. The crash scan starts even when the server reports false.
          claimInfoSentToServer = response.success;
          sentSuccessfully = true;
        }
        catch (Exception e) {
          sendErrorMessage(5,
            mContext.getString(R.string.internet_required));
        }
      }

      return sentSuccessfully;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // If the call throws, result stays false and the crash scan is not started; the error has
      // already been reported at step 5.
      if (result) {
        crashScanTask = new CrashScanTask();
        crashScanTask.execute();
      }
    }

    @Override
    protected void onCancelled() {
      sendTaskCancelCompletion();
    }

  }

}
