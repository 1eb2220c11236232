package ca.solreno.scan;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import ca.solreno.scan.api.ApiService;
import ca.solreno.scan.api.CrashScanData;
import ca.solreno.scan.api.TechstreamData;
import ca.solreno.scan.api.TechstreamProcessRequest;
import ca.solreno.scan.api.TechstreamProcessResponse;
import ca.solreno.scan.api.TechstreamSupportResponse;
import ca.solreno.scan.obd.MyMultiObdCommand;
import ca.solreno.scan.obd.commands.protocol.ObdRawCommand;
import ca.solreno.scan.obd.enums.VehicleGroup;
import ca.solreno.scan.obd.exceptions.MisunderstoodCommandException;
import ca.solreno.scan.obd.exceptions.NoDataException;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state shared by the chained tasks. CrashScanTask starts TechstreamTask, which in turn
 * starts GmAscmTask, and all of them read and write these fields.
 */
public class BluetoothService implements IServiceCommand {

	private static String TAG = "BluetoothService";
	private BluetoothSocket btSocket;
	private TechstreamTask techstreamTask;
	private GmAscmTask gmAscmTask;
	private CrashScanData mCrashScanData;
	private TechstreamData mTechstreamData;
	private List<String> mCrashScanError;
	private List<String> mTechstreamError;
	private boolean crashScanAutoRescan;
	private int crashScanAttemptCount;
	private VehicleGroup mCrashScanVehicleGroup;
	private final ApiService mApiService;
	private String mEmail;
	private String mVin;
	private String mUserOrganizationKey;
	private String mClientOrganizationKey;
	private Context mContext;

	/**
	 * Returns false when a scan fails or must be redone. onPostExecute then decides between one
	 * retry, an error report or an abort, based on crashScanAttemptCount.
	 */
	private class CrashScanTask extends AsyncTask <Void, Void, Boolean> {

		boolean bypassCrashScan;
		private ClearableCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(),
				new SharedPrefsCookiePersistor(mContext.getApplicationContext()));

		int crashScanProtocol = 0;
		int crashScanRequestID = 0;
		int crashScanResponseID = 0;
		int crashScanBaudRate = 500000;
		int protocolOffset = 0;
		String vpwType = "";

		protected Boolean doInBackground(Void... params){
			BluetoothSocket socket = btSocket;
			// This locks the task instance itself, so it only serializes with other code that
			// locks the same task object.
			synchronized (this) {

				//let's do it!
				if (!isCancelled()) {
					if (crashScanAutoRescan){
						sendProgressUpdate(7, mContext.getString(R.string.preparing_for_rescan));
					} else {
						sendProgressUpdate(7, mContext.getString(R.string.detecting_event_data_recorder));
					}

					setProgressPercentageVisibility(false);

					//try to initialize the service
					resetDongle(socket);
					// An initialization failure returns without incrementing
					// crashScanAttemptCount. With a count of 0, onPostExecute treats this as an
					// abort rather than a retry.
					if (!initializeCrashScan(socket) || isCancelled()){
						//initialization failed, clear autoRescan flag if it's set
						if(crashScanAutoRescan){
							crashScanAutoRescan = false;
						}
						return false;
					}

					try {
						if (crashScanAutoRescan) {
							sendProgressUpdate(7, mContext.getString(R.string.rescanning_event_data_recorder));
							//make sure we don't loop
							crashScanAutoRescan = false;
						} else {
							sendProgressUpdate(7, mContext.getString(R.string.scanning_event_data_recorder));
						}

						//do the Crash Scan process
						mCrashScanData = doCrashScanProcess(socket, crashScanProtocol);

						//Redo CrashScan process if no data came back or if requested by the web API
						if (mCrashScanData == null || mCrashScanData.have_crash_data.equals("R")) {
							//increment attempt counter then try to redo the process
							crashScanAttemptCount++;
							return false;
						}

					} catch (Exception ex){
						//an error occurred, return false
						mCrashScanError.add(ex.toString());

						//some of the runtime exception cases adds it's own error messages
						if (!shouldAbortProcess(7, ex)){
							crashScanAttemptCount++;
						}

						return false;
					}
				}
			} //end synchronized
			return true;
		}

		protected void onPostExecute(Boolean result) {
			// When bypassCrashScan is set, a failed scan still moves on to the Techstream task.
			if (!result && !bypassCrashScan){
				//the Crash Scan failed or needs to be retried, let's retry
				if (crashScanAttemptCount == 1) {
					retryCrashScan();

				} else if(crashScanAttemptCount > 1) {
					//let's call this a bypass, something went wrong
					sendErrorMessage(7, "data missing");
					sendTaskCompleteStatus(7, false);

				} else {
					//the task was aborted
					sendTaskCompleteStatus(7, false);
				}
			} else {
				//the Crash Scan succeeded, let's start the next task
				techstreamTask = new TechstreamTask();
				techstreamTask.execute();
			}
		}

		protected void onCancelled(){
			sendTaskCancelCompletion();
		}
	}

	/**
	 * Runs only for Toyota vehicles. Its result is ignored, so GmAscmTask always follows unless
	 * the task is cancelled.
	 */
	private class TechstreamTask extends AsyncTask <Void, Void, Boolean> {
		private ClearableCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(),
				new SharedPrefsCookiePersistor(mContext.getApplicationContext()));

		protected Boolean doInBackground(Void... params){
			BluetoothSocket socket = btSocket;
			synchronized (this) {

				//let's do it!
				if (!isCancelled()) {
					if (mCrashScanVehicleGroup == VehicleGroup.TOYOTA) {
						sendProgressUpdate(12, mContext.getString(R.string.checking_vehicle_control_history));
					} else {
						//don't bother with this task, the user is using a non-Toyota vehicle
						return false;
					}

					setProgressPercentageVisibility(false);

					//try to initialize the service
					resetDongle(socket);
					if (!initializeTechStream(socket) || isCancelled()){
						//initialization failed
						return false;
					}

					try {
						mTechstreamData = doTechstreamProcess(socket);

					} catch (NullPointerException ex) {
						//null pointer exception occurred
						return false;
					} catch (Exception ex){
						//an error occurred, return false
						return false;
					}
				}

			}
			return true;
		}

		/**
		 * Starts the next task whatever result doInBackground returned.
		 */
		protected void onPostExecute(Boolean result) {
			gmAscmTask = new GmAscmTask();
			gmAscmTask.execute();
		}

		protected void onCancelled(){
			sendTaskCancelCompletion();
		}

		/**
		 * Initialize ELM 327 device to performed Techstream process
		 *
		 * @return true if initialization successful, false otherwise
		 */
		private boolean initializeTechStream(BluetoothSocket socket){

			// The VIN is checked with the web service before any dongle commands are sent. Any
			// network error counts as unsupported.
			if (getTechstreamSupport()){

				try {
					//do some operations
					new ObdRawCommand("ATH 0").run(socket.getInputStream(), socket.getOutputStream()); //headers off
					new ObdRawCommand("ATFCSM 0").run(socket.getInputStream(), socket.getOutputStream());
					new ObdRawCommand("ATSP 6").run(socket.getInputStream(), socket.getOutputStream()); //set protocol to CAN 11bit 500kb/s
					new ObdRawCommand("ATCAF 1").run(socket.getInputStream(), socket.getOutputStream()); //set CAN auto formatting on
					new ObdRawCommand("ATCEA").run(socket.getInputStream(), socket.getOutputStream()); //turn off CAN extended addressing

					//set the protocol header ID
					new ObdRawCommand("ATSH " + Integer.toHexString(0x780)).run(socket.getInputStream(), socket.getOutputStream()); //set default header
					//set the response filter
					new ObdRawCommand("ATCRA " + Integer.toHexString(0x788)).run(socket.getInputStream(), socket.getOutputStream());

					//test read
					ObdRawCommand testRead = new ObdRawCommand("21 03");
					// Any exception from the setup commands or from this read fails
					// initialization, and the Techstream step is bypassed.
					testRead.run(socket.getInputStream(), socket.getOutputStream());

				} catch (Exception e){
					Log.e("Techstream", "Initialization failed.");
					e.printStackTrace();
					mTechstreamError.add("Module did not respond to 21 03. Bypass Techstream.");
					mTechstreamError.add(e.toString());

					//to recover from error imidiatly
					if (e.getMessage().toLowerCase().contains("socket closed") || e.getMessage().toLowerCase().contains("broken pipe")){
						// Only a closed socket or a broken pipe is reported right away, on channel
						// 11. Other failures are only recorded in mTechstreamError.
						sendErrorMessage(11, e.getMessage());
					}

					return false;
				}

				return true;

			} else {
				return false;
			}

		}

		/**
		 * Find out from webserver if VIN is supported by Techstream
		 * @return		true if vin is supported, false otherwise
		 */
		private boolean getTechstreamSupport(){

			TechstreamSupportResponse techstreamResponse;
			boolean techStreamSupported = false;

			try {
				// execute() is a blocking call, which is acceptable here because it runs on the
				// background thread. A null body leaves support false.
				techstreamResponse = mApiService.getTechstreamSupport(mVin).execute().body();

				if (techstreamResponse != null){
					//we got a response, process it and react accordingly
					if(techstreamResponse.supported) {
						techStreamSupported = true;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return techStreamSupported;
		}

		/**
		 * Process the Techstream Data
		 * @param socket The Bluetooth socket
		 */
		private TechstreamData doTechstreamProcess(BluetoothSocket socket) throws IOException, InterruptedException {

			TechstreamProcessResponse techstreamResponse = null;
			boolean firstSession = true;
			int bufferFullWarned = 0;

			//Detect which type of process it is
			String processDetect = "";

			techstreamResponse = mApiService.getTechstreamProcess(mVin).execute().body();

			if (techstreamResponse != null) {
				if (!techstreamResponse.done) {
					processDetect = techstreamResponse.techstreamData.process_type;
				}
			}

			// Matches the 0x780 header set in initializeTechStream, so the adapter is reconfigured
			// only when the server asks for a different ID.
			int recentRequestID = 0x780;

			while (techstreamResponse != null
					&& !techstreamResponse.done
					&& !processDetect.equals("P_HAVECRASHDATA")
					&& !isCancelled() ) {

				//get response from each requests
				ArrayList<String> responseList = new ArrayList<>();

				//Device Configuration
				if (firstSession) {

					//attach the user details to the data
					techstreamResponse.techstreamData.email = mEmail;

					// The client organization key takes precedence over the user's own key.
					if (mClientOrganizationKey != null) {
						techstreamResponse.techstreamData.organizationKey = mClientOrganizationKey;
					} else {
						techstreamResponse.techstreamData.organizationKey = mUserOrganizationKey;
					}

					//disable adaptive timing
					new ObdRawCommand("ATAT 0").run(socket.getInputStream(), socket.getOutputStream());

					try {

						// The version is filled in before the firmware queries. A dongle that
						// rejects STI or STSN therefore still leaves the app version recorded.
						PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);

						//Version
						techstreamResponse.techstreamData.versionName = packageInfo.versionName;
						techstreamResponse.techstreamData.versionCode = packageInfo.versionCode;

						//Dongle firmware
						ObdRawCommand firmware = new ObdRawCommand("STI");
						firmware.run(socket.getInputStream(), socket.getOutputStream());
						techstreamResponse.techstreamData.firmware = firmware.getResult();

						//Dongle Serial
						ObdRawCommand deviceSerial = new ObdRawCommand("STSN");
						deviceSerial.run(socket.getInputStream(), socket.getOutputStream());
						techstreamResponse.techstreamData.serialNumber = deviceSerial.getResult();

					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					} catch (MisunderstoodCommandException e) {
						Log.d(TAG, "Dongle is not from OBDLink");
					}

					// Device details and the ATAT 0 setting are sent only in the first round.
					firstSession = false;
				}

				//we need to make sure the IDs to the expected Request and Response ID
				if (techstreamResponse.techstreamData.requestID != recentRequestID) {
					Log.e("Warning", "CAN ID Change Detected!");

					//Set recentRequestID to the request ID received from the web
					recentRequestID = techstreamResponse.techstreamData.requestID;
					int recentResponseID = techstreamResponse.techstreamData.responseID;

					//Setup protocol and header and filters for the request and response IDs
					new ObdRawCommand("ATSP 6").run(socket.getInputStream(), socket.getOutputStream()); //set protocol to CAN 11bit 500kb/s
					new ObdRawCommand("ATSH " + Integer.toHexString(recentRequestID)).run(socket.getInputStream(), socket.getOutputStream()); //set default header
					new ObdRawCommand("ATCEA").run(socket.getInputStream(), socket.getOutputStream()); //turn off CAN extended addressing
					new ObdRawCommand("ATCRA " + Integer.toHexString(recentResponseID)).run(socket.getInputStream(), socket.getOutputStream()); //set receive address filter
				}

				// The progress maximum is set from the request count only for the first and second
				// passes.
				if (processDetect.equals("P_FIRST_PASS") || processDetect.equals("P_SECOND_PASS")) {
					//update progress bar for every command
					sendMaxSteps(12, techstreamResponse.techstreamData.requests.size());

					if (processDetect.equals("P_SECOND_PASS")) {
						sendProgressUpdate(12, mContext.getString(R.string.reading_vehicle_control_history));
					}
				}

				int commandNumber = 0;

				for (List<Integer> msgData : techstreamResponse.techstreamData.requests) {

					if (!isCancelled()){

						//intitiate a new single command since different command has different length
						MyMultiObdCommand oneCommand = new MyMultiObdCommand(msgData);
						oneCommand.currentProtocol = 6;
						oneCommand.requestID = recentRequestID;
						oneCommand.vehicleGroup = VehicleGroup.TOYOTA;

						if (processDetect.equals("P_FIRST_PASS") || processDetect.equals("P_SECOND_PASS")) {
							//update progress bar for every command
							sendProgressSteps(12, commandNumber);
							commandNumber++;
						}

						try {
							//Run Command then add the response to the same list
							oneCommand.run(socket.getInputStream(), socket.getOutputStream());

							// The reply came back incomplete. The command is re-run up to five
							// times with a fresh command object, and codes is cleared between
							// tries so no partial data carries over.
							if (oneCommand.resend) {
								//Need to resend the command until the response is correct

								Log.e("WARNING", "Data Incomplete!");
								boolean resendCommandSuccess = false;
								int tryResendCount = 0;

								MyMultiObdCommand oneCommandSpecial = new MyMultiObdCommand(msgData);
								oneCommandSpecial.currentProtocol = 6;
								oneCommandSpecial.vehicleGroup = VehicleGroup.TOYOTA;

								while (!resendCommandSuccess && tryResendCount < 5) {

									try {
										oneCommandSpecial.resend = false;
										oneCommandSpecial.run(socket.getInputStream(), socket.getOutputStream());

										if (!oneCommandSpecial.resend) {
											resendCommandSuccess = true;
											//add to result list
											responseList.add(oneCommandSpecial.getFormattedResult());
										}

									} catch (Exception e) {
										//if the buffer is full try again
										if (oneCommandSpecial.getResult().contains("BUFFERFULL")) {
											Log.e("WARNING", "Buffer full! Resend last command.");
											// Waits 1.5 s after BUFFERFULL so the adapter can
											// drain its buffer before the next try.
											Thread.sleep(1500);
										} else {
											e.printStackTrace();
										}
									}

									tryResendCount = tryResendCount + 1;
									oneCommandSpecial.codes.setLength(0);
								}

								// After five tries the placeholder "0x7F 0xFF 0xFF" is added. The
								// buffer warning is shown at most once per process.
								if (tryResendCount == 5) {
									Log.d(TAG, oneCommandSpecial.getResult());

									if (bufferFullWarned == 0) {
										sendErrorMessage(12, "Information could be inaccurate. Use a dongle with a larger buffer and try again.");
										bufferFullWarned = 1;
									}
									responseList.add("0x7F 0xFF 0xFF");
								}
							} else {
								//a "7F" response with "21" in it is a fail flag
								//otherwise, add it to result list
								if (oneCommand.getResult().length() < 6
										|| !oneCommand.getResult().substring(0, 2).equals("7F")
										|| !oneCommand.getResult().substring(4, 6).equals("21")) {

									// The reply is kept unless it is at least 6 characters, starts
									// with "7F" and has "21" at characters 4 and 5. For example,
									// "7F2178" is kept, while "7F2121" is sent again.
									responseList.add(oneCommand.getFormattedResult());

								} else {
									// Need to send the command again until the response is correct
									MyMultiObdCommand oneCommandSpecial = new MyMultiObdCommand(msgData);
									oneCommandSpecial.currentProtocol = 6;
									oneCommandSpecial.vehicleGroup = VehicleGroup.TOYOTA;
									boolean dataReceived = false;
									int count = 0;

									// Up to five more sends are made. If all of them still return
									// the 7F/21 reply, the last reply is stored anyway.
									while (!dataReceived && count < 5) {

										//send the command
										oneCommandSpecial.run(socket.getInputStream(), socket.getOutputStream());

										if (oneCommandSpecial.getResult().length() < 6
												|| !oneCommandSpecial.getResult().substring(0, 2).equals("7F")
												|| !oneCommandSpecial.getResult().substring(4, 6).equals("21")) {

											responseList.add(oneCommandSpecial.getFormattedResult());
											dataReceived = true;

										} else {
											count = count + 1;
										}
									}

									if (count == 5) {
										responseList.add(oneCommandSpecial.getFormattedResult());
									}

								}

							}
						} catch (NoDataException nde) {
							//no response received from the car, so add "0x7F 0xFF 0xFF" to the list
							responseList.add("0x7F 0xFF 0xFF");
							Log.e("WARNING", "0x7F 0xFF 0xFF Added");

						} catch (Exception e) {
							// Any other exception gets up to three fresh tries. If these run out,
							// the placeholder is stored and the error is recorded.
							int commandAttemptCount = 0;
							boolean commandSuccess = false;

							//initiate a new single command
							MyMultiObdCommand last = new MyMultiObdCommand(msgData);
							last.currentProtocol = 6;
							last.vehicleGroup = VehicleGroup.TOYOTA;

							while (!commandSuccess && commandAttemptCount < 3) {
								try {
									last.resend = false;
									last.run(socket.getInputStream(), socket.getOutputStream());
									if (!last.resend) {
										//add to result list
										responseList.add(last.getFormattedResult());
										commandSuccess = true;
									}
								} catch (Exception ex) {
									//try again
									commandSuccess = false;
								}

								commandAttemptCount = commandAttemptCount + 1;
							}

							//something went horribly wrong, let's add "0x7F 0xFF 0xFF" to the list
							if (commandAttemptCount == 3) {
								responseList.add("0x7F 0xFF 0xFF");
								e.printStackTrace();
								mTechstreamError.add("Runtime exception.");
								mTechstreamError.add(e.toString());
							}
						}
					}
				}

				if (processDetect.equals("P_FIRST_PASS") || processDetect.equals("P_SECOND_PASS")) {
					// Sets the progress to the request count so the bar reaches full. The size
					// check skips empty batches.
					if (techstreamResponse.techstreamData.requests.size() > 0){
						sendProgressSteps(12, techstreamResponse.techstreamData.requests.size());
					}
				}

				if (!isCancelled()){
					// Posts this round's replies together with the server data it answers. The
					// reply then becomes the state for the next round.
					techstreamResponse = mApiService.postTechstreamProcess(mVin, new TechstreamProcessRequest(techstreamResponse, responseList)).execute().body();

					//detect for the next process
					if (!techstreamResponse.done) {
						processDetect = techstreamResponse.techstreamData.process_type;
					}
				}
			}

			return techstreamResponse.techstreamData;

		}

	}

}
