/*
 * Drives the main window: it fills the Encoders and Decoders tables from an AlnoBexModel, passes
 * user actions to the device drivers, and writes the device list after each change. initialize
 * must run first. It creates the model, wires the cell factories and listeners, fills the tables,
 * and starts a daemon thread that queues updateConnectionTable on the FX thread every 2000 ms;
 * that method rebuilds the Connections table from the decoder rows' status. Discovery and firmware
 * upload run on their own threads and come back to the FX thread through Platform.runLater.
 * runningUpdates counts firmware threads so isSafeToExit can keep the window open, and doCleanUp
 * ends the monitor loop and the row monitors before saving.
 */
package alnobex;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import alnobex.VDAConnectionTableDataModel.ATTRB_SELECTOR;

/**
 * Controller of the main window: the Encoders and Decoders tables, the connections between them,
 * and the actions on the selected device or on the checked ones.
 */
public class alnobexController implements FirmwareUpdateListener {
	/**
	 * Created in initialize. Every table fill, rename, delete and network change goes through it,
	 * and it writes the device list file.
	 */
	private AlnoBexModel model;
	/**
	 * Number of firmware update threads still running. It is raised before a thread starts and
	 * lowered after that thread's device loop ends, so isSafeToExit reads 0 only when no upload is
	 * in progress.
	 */
	private final AtomicInteger runningUpdates = new AtomicInteger(0);
	/**
	 * Loop condition of the connections monitor thread. It is volatile so that the false written
	 * by doCleanUp on the FX thread is seen by that thread, which then leaves its loop after at
	 * most one 2000 ms wait.
	 */
	private volatile boolean fMonitorConnections = true;

	@FXML
	private AnchorPane rootPane;
	@FXML
	private TableView<VDADeviceTableDataModel> encoderTable;
	@FXML
	private TableColumn<VDADeviceTableDataModel, Boolean> encoderSelectColumn;
	@FXML
	private TableColumn<VDADeviceTableDataModel, String> encoderNameColumn;
	@FXML
	private TableView<VDADeviceTableDataModel> decoderTable;
	@FXML
	private TableColumn<VDADeviceTableDataModel, Boolean> decoderSelectColumn;
	@FXML
	private TableColumn<VDADeviceTableDataModel, String> decoderNameColumn;
	@FXML
	private TableView<VDAConnectionTableDataModel> connectionTable;
	@FXML
	private TableColumn<VDAConnectionTableDataModel, Boolean> connectionSelectColumn;
	@FXML
	private ChoiceBox<ATTRB_SELECTOR> decoderAttributeChoice;
	@FXML
	private ChoiceBox<ATTRB_SELECTOR> encoderAttributeChoice;
	@FXML
	private TableView<VDAAttachedDevicesTableDataModel> attachedDevicesTable;
	@FXML
	private IntField minImageQualityField;
	@FXML
	private IntField maxInitImageQualityField;
	@FXML
	private IntField prefImageQualityField;
	@FXML
	private IntField maxFrameRateField;
	@FXML
	private CheckBox disableLosslessCheck;
	@FXML
	private Label statusLine;

	@FXML // This method is called by the FXMLLoader when initialization is complete
	void initialize() {
		model = new AlnoBexModel();

		// The select columns show check boxes, and the rows they mark are what checkedRows and the
		// connection buttons act on.
		encoderSelectColumn.setCellFactory(CheckBoxTableCell.forTableColumn(encoderSelectColumn));
		decoderSelectColumn.setCellFactory(CheckBoxTableCell.forTableColumn(decoderSelectColumn));
		connectionSelectColumn.setCellFactory(CheckBoxTableCell.forTableColumn(connectionSelectColumn));
		// The name columns are editable text cells. Setting onEditCommit replaces the column's
		// default commit handler, so renameDevice is the only path that changes the row; a name
		// the model refuses leaves the old one.
		encoderNameColumn.setCellFactory(TextFieldTableCell.<VDADeviceTableDataModel>forTableColumn());
		decoderNameColumn.setCellFactory(TextFieldTableCell.<VDADeviceTableDataModel>forTableColumn());
		EventHandler<CellEditEvent<VDADeviceTableDataModel, String>> rename = e -> renameDevice(e.getRowValue(), e.getNewValue());
		encoderNameColumn.setOnEditCommit(rename);
		decoderNameColumn.setOnEditCommit(rename);

		// One row is "the selected row": selecting in one table clears the other.
		encoderTable.getSelectionModel().selectedItemProperty().addListener((o, old, row) -> {
			// The null test matters: clearSelection in the other table fires that table's listener
			// with null, and that call must not clear this table in turn.
			if (row != null) decoderTable.getSelectionModel().clearSelection();
		});
		decoderTable.getSelectionModel().selectedItemProperty().addListener((o, old, row) -> {
			if (row != null) encoderTable.getSelectionModel().clearSelection();
		});

		// Both attribute choices start at IP_ADDRESS. Changing either one re-labels every existing
		// connection row, because updateConnectionTable labels only the rows it creates.
		for (ChoiceBox<ATTRB_SELECTOR> choice : List.of(decoderAttributeChoice, encoderAttributeChoice)) {
			choice.getItems().setAll(ATTRB_SELECTOR.values());
			choice.setValue(ATTRB_SELECTOR.IP_ADDRESS);
			choice.valueProperty().addListener((o, old, attr) -> {
				for (VDAConnectionTableDataModel row : connectionTable.getItems()) showSelectedAttributes(row);
			});
		}

		fillDeviceTables();

		// The connections follow what the row monitors report.
		Thread connMonitorThread = new Thread("Connections monitor") {
			public void run() {
				while (fMonitorConnections) {
					// The refresh is queued rather than run here because it reads and replaces
					// table items, which belong to the FX thread.
					Platform.runLater(() -> updateConnectionTable());
					VDAFTPClient.TDelay(2000);
				}
			}
		};
		// Daemon thread, so the loop does not keep the JVM alive if doCleanUp is never called.
		connMonitorThread.setDaemon(true);
		connMonitorThread.start();
	}

	/**
	 * False while a firmware update runs; the user is told why the window stays open.
	 */
	public boolean isSafeToExit() {
		if (runningUpdates.get() == 0) return true;
		tellUser("A firmware update is running. Close the window when it has finished.");
		return false;
	}

	/**
	 * Ends the connections monitor loop, stops each device row's status monitor, and writes the
	 * list to AlnoBexModel.DEFAULT_DEVLIST_FILENAME.
	 */
	public void doCleanUp() {
		fMonitorConnections = false;
		for (VDADeviceTableDataModel row : allDeviceRows()) row.stopStatusMonitoring();
		saveDeviceList();
	}

	@FXML
	void discoverButtonClicked(ActionEvent event) {
		// openWindow shows the discovery window and returns its loader; both search threads write
		// to that loader's controller.
		final discoveryController dc = openWindow("discvpanel.fxml", "Discover Devices").getController();
		dc.beginDiscovery();
		// Encoders and decoders are searched on two threads at once. Each thread writes to its own
		// side of the window (fDecoder false or true) and merges its own results into the model.
		new Thread(() -> runDiscovery(dc, false), "Discover encoders").start();
		new Thread(() -> runDiscovery(dc, true), "Discover decoders").start();
	}

	@FXML
	void deleteButtonClicked(ActionEvent event) {
		// Acts on the checked rows, not the highlighted one. Each row's monitor is stopped before
		// the row leaves its table, and the model deletes devices by IP address.
		List<VDADeviceTableDataModel> rows = checkedDeviceRows();
		Vector<String> addresses = new Vector<String>();
		for (VDADeviceTableDataModel row : rows) {
			row.stopStatusMonitoring();
			addresses.addElement(row.ipAddressProperty().get());
		}
		model.deleteDevices(addresses);
		// Both tables get the whole list, and removeAll skips rows that a table does not hold.
		encoderTable.getItems().removeAll(rows);
		decoderTable.getItems().removeAll(rows);
		saveDeviceList();
	}

	@FXML
	void networkButtonClicked(ActionEvent event) {
		// When selectedDeviceRow returns null, it has already told the user.
		VDADeviceTableDataModel row = selectedDeviceRow();
		if (row == null) return;
		// A null result is reported as unavailable, and no dialog opens.
		Properties current = row.getVDADriver().getNetwork();
		if (current == null) {
			tellUser("The network settings of " + row.ipAddressProperty().get() + " are not available.");
			return;
		}
		Dialog<ButtonType> dialog = new Dialog<ButtonType>();
		dialog.setTitle("Network Settings - " + row.ipAddressProperty().get());
		GridPane grid = new GridPane();
		grid.setHgap(6);
		grid.setVgap(4);
		CheckBox dhcp = new CheckBox("Enable DHCP");
		// Each control's id is its parameter key, so the tests can find the fields by that key, as
		// with #subnet_mask and #gateway.
		dhcp.setId(VDADriver.VDA_PARAM_SETUP_DHCP);
		// DHCP is checked only when the stored value equals VDA_OPTION_YES; a missing key leaves
		// the box unchecked.
		dhcp.setSelected(VDADriver.VDA_OPTION_YES.equals(current.getProperty(VDADriver.VDA_PARAM_SETUP_DHCP)));
		grid.add(dhcp, 1, 0);
		// Key and label pairs. Pair i becomes grid row i + 1, under the DHCP box in row 0, and
		// textFields.get(i) holds its field; the read-back below relies on that order.
		String[][] fields = {
			{VDADriver.VDA_PARAM_SETUP_IP_ADDRESS, "IP address"},
			{VDADriver.VDA_PARAM_SETUP_SUBNET_MASK, "Subnet mask"},
			{VDADriver.VDA_PARAM_SETUP_GATEWAY, "Gateway"},
			{VDADriver.VDA_PARAM_SETUP_DNS1, "Primary DNS server"},
			{VDADriver.VDA_PARAM_SETUP_DNS2, "Secondary DNS server"}};
		List<TextField> textFields = new ArrayList<TextField>();
		for (int i = 0; i < fields.length; i++) {
			TextField field = new TextField(current.getProperty(fields[i][0]));
			field.setId(fields[i][0]);
			textFields.add(field);
			grid.addRow(i + 1, new Label(fields[i][1]), field);
		}
		dialog.getDialogPane().setContent(grid);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		// Closing the dialog without a button counts as Cancel, and nothing is sent.
		if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

		// A fresh Properties holds exactly six keys: DHCP as YES or NO, and the five address
		// fields with surrounding spaces trimmed.
		Properties network = new Properties();
		network.setProperty(VDADriver.VDA_PARAM_SETUP_DHCP, dhcp.isSelected() ? VDADriver.VDA_OPTION_YES : VDADriver.VDA_OPTION_NO);
		for (int i = 0; i < fields.length; i++) network.setProperty(fields[i][0], textFields.get(i).getText().trim());
		// The device is addressed by its current IP. The tables are rebuilt from the model and
		// saved even when fSuccess is false, and only after that is the refusal reported.
		boolean fSuccess = model.setNetworkParameters(row.ipAddressProperty().get(), network);
		fillDeviceTables();
		saveDeviceList();
		if (!fSuccess) tellUser("The network settings were refused: each address must be an IP address.");
	}

	@FXML
	void eventLogButtonClicked(ActionEvent event) {
		VDADeviceTableDataModel row = selectedDeviceRow();
		if (row == null) return;
		// The log window's controller is taken from the returned loader and given the row's
		// driver, whose log it shows.
		FXMLLoader loader = openWindow("logwin.fxml", "Event Log - " + row.ipAddressProperty().get());
		((logWinController) loader.getController()).showLogReport(row.getVDADriver());
	}

	@FXML
	void statisticsButtonClicked(ActionEvent event) {
		VDADeviceTableDataModel row = selectedDeviceRow();
		if (row == null) return;
		// The statistics window's controller is given the row's driver and starts monitoring it.
		FXMLLoader loader = openWindow("sesstat.fxml", "Session Statistics - " + row.ipAddressProperty().get());
		((sesStatController) loader.getController()).startStatMonitoring(row.getVDADriver());
	}

	@FXML
	void attachedDevicesButtonClicked(ActionEvent event) {
		VDADeviceTableDataModel row = selectedDeviceRow();
		if (row == null) return;
		// null means the list could not be read. An empty vector instead empties the table.
		Vector<Properties> devices = row.getVDADriver().getAttachedDevices();
		if (devices == null) {
			tellUser("The attached devices of " + row.ipAddressProperty().get() + " are not available.");
			return;
		}
		ObservableList<VDAAttachedDevicesTableDataModel> rows = FXCollections.observableArrayList();
		for (Properties device : devices) rows.add(new VDAAttachedDevicesTableDataModel(device));
		// Each call replaces the table's list, so the table shows only the last device asked
		// about.
		attachedDevicesTable.setItems(rows);
	}

	@FXML
	void applyImageButtonClicked(ActionEvent event) {
		// One Properties, built from the four number fields and the lossless box, is sent
		// unchanged to every checked encoder and decoder; with none checked, nothing is sent. For
		// example, field values 35, 85, 45 and 24 become the strings "35", "85", "45" and "24".
		Properties image = new Properties();
		image.setProperty(VDADriver.VDA_PARAM_IMAGE_MIN_QUALITY, String.valueOf(minImageQualityField.getValue()));
		image.setProperty(VDADriver.VDA_PARAM_IMAGE_MAX_INIT_QUALITY, String.valueOf(maxInitImageQualityField.getValue()));
		image.setProperty(VDADriver.VDA_PARAM_IMAGE_PREF_QUALITY, String.valueOf(prefImageQualityField.getValue()));
		image.setProperty(VDADriver.VDA_PARAM_IMAGE_MAX_FRAME_RATE, String.valueOf(maxFrameRateField.getValue()));
		image.setProperty(VDADriver.VDA_PARAM_IMAGE_DISABLE_BUILD_TO_LOSSLESS,
				disableLosslessCheck.isSelected() ? VDADriver.VDA_OPTION_YES : VDADriver.VDA_OPTION_NO);
		for (VDADeviceTableDataModel row : checkedDeviceRows()) row.getVDADriver().setImageControls(image);
	}

	@FXML
	void updateFirmwareButtonClicked(ActionEvent event) {
		FileChooser chooser = new FileChooser();
		chooser.setTitle("Choose the firmware file");
		// showOpenDialog returns null when the user cancels, and then no update starts.
		File file = chooser.showOpenDialog(rootPane.getScene().getWindow());
		if (file != null) startFirmwareUpdate(file);
	}

	/**
	 * Uploads the file to the checked devices one after the other, on one thread and through one
	 * progress window: after Abort it goes on with the next device, after Abort All it leaves the
	 * rest alone. The update counts as running from here on, so isSafeToExit sees it at once.
	 */
	public void startFirmwareUpdate(final File file) {
		// Addresses are copied on the FX thread before the worker starts, so changing check marks
		// later does not affect this run. With no device checked, the thread only lowers the
		// counter again.
		final List<String> addresses = new ArrayList<String>();
		for (VDADeviceTableDataModel row : checkedDeviceRows()) addresses.add(row.ipAddressProperty().get());
		runningUpdates.incrementAndGet();
		new Thread("Firmware update") {
			public void run() {
				// One client is reused for every device; it is connected and disconnected once per
				// address.
				VDAFTPClient ftp = new VDAFTPClient(null, null);
				int status = VDAFTPClient.STATUS_OK;
				// The loop stops early only on STATUS_USER_ABORT_ALL. Any other status, a failure
				// or a single abort, moves on to the next address.
				for (int i = 0; i < addresses.size() && status != VDAFTPClient.STATUS_USER_ABORT_ALL; i++) {
					firmwareUpdateStarted(addresses.get(i));
					// A failed anonymous login counts as STATUS_FAILED and nothing is sent;
					// otherwise the status returned by setRemoteFile is kept.
					status = ftp.connect(addresses.get(i), "anonymous", "")
							? ftp.setRemoteFile(file.getName(), file.getPath()) : VDAFTPClient.STATUS_FAILED;
					// disconnect runs after every attempt, including one whose connect failed.
					ftp.disconnect();
					String outcome = status == VDAFTPClient.STATUS_OK ? "succeeded: " + file.getName() + " sent"
							: status == VDAFTPClient.STATUS_FAILED ? "failed: " + ftp.getLastError() : "aborted";
					firmwareUpdateFinished(addresses.get(i), status == VDAFTPClient.STATUS_OK, outcome);
				}
				runningUpdates.decrementAndGet();
			}
		}.start();
	}

	/**
	 * These callbacks run on the update thread; setStatusLine moves the text change to the FX
	 * thread.
	 */
	public void firmwareUpdateStarted(String address) {
		setStatusLine("Firmware update of " + address + " started");
	}

	public void firmwareUpdateFinished(String address, boolean fSuccess, String message) {
		setStatusLine("Firmware update of " + address + " " + message);
	}

	@FXML
	void connectButtonClicked(ActionEvent event) {
		// Exactly one checked encoder is required; zero or two both get the same message, and
		// nothing is sent. Each checked decoder is then given that encoder's address, and a later
		// monitor pass puts the result into the Connections table.
		List<VDADeviceTableDataModel> encoders = checkedRows(encoderTable);
		if (encoders.size() != 1) {
			tellUser("Check exactly one encoder to connect the checked decoders to.");
			return;
		}
		String encoderAddress = encoders.get(0).ipAddressProperty().get();
		for (VDADeviceTableDataModel decoder : checkedRows(decoderTable)) {
			decoder.getVDADriver().connectToEncoder(encoderAddress);
		}
	}

	@FXML
	void disconnectButtonClicked(ActionEvent event) {
		// Acts on the checked connection rows, looking each decoder's driver up by address. A row
		// disappears only when a later refresh no longer finds its decoder connected.
		for (VDAConnectionTableDataModel row : connectionTable.getItems()) {
			if (row.fSelectedProperty().get()) VDADriver.getDriverInstance(row.getDecoderIPAddress(), null, null).disconnect();
		}
	}

	@FXML
	void autoConnectButtonClicked(ActionEvent event) {
		for (VDAConnectionTableDataModel row : connectionTable.getItems()) {
			if (!row.fSelectedProperty().get()) continue;
			// Each checked row is toggled from its own flag. The row changes only when the device
			// accepts the new setting, so a refused call leaves the row showing the old state.
			boolean fEnable = !row.isAutoConnectEnabled();
			if (VDADriver.getDriverInstance(row.getDecoderIPAddress(), null, null).setAutoConnectEnabled(fEnable)) {
				row.setAutoConnectEnabled(fEnable);
			}
		}
	}

	/*
	 * One row per connected decoder. A connection already shown keeps its row, and so its check
	 * mark and auto-connect flag.
	 */
	private void updateConnectionTable() {
		ObservableList<VDAConnectionTableDataModel> rows = FXCollections.observableArrayList();
		for (VDADeviceTableDataModel decoder : decoderTable.getItems()) {
			// Only decoders whose row status is DEVICE_STATUS_CONNECTED get a row, and the encoder
			// address is the one that decoder row reports.
			if (decoder.getDeviceStatus() != VDADeviceTableDataModel.DEVICE_STATUS_CONNECTED) continue;
			String decoderAddress = decoder.ipAddressProperty().get();
			String encoderAddress = decoder.getConnectedDeviceAddress();
			VDAConnectionTableDataModel conn = null;
			// Rows are matched by the decoder and encoder pair, so a decoder that switched
			// encoders gets a new row and loses its check mark.
			for (VDAConnectionTableDataModel row : connectionTable.getItems()) {
				if (row.getDecoderIPAddress().equals(decoderAddress) && row.getEncoderIPAddress().equals(encoderAddress)) conn = row;
			}
			if (conn == null) {
				// An encoder missing from the Encoders table is shown by its address only, with
				// name and MAC left null.
				ConnDeviceAttributes encoderAttr = new ConnDeviceAttributes(null, encoderAddress, null);
				for (VDADeviceTableDataModel encoder : encoderTable.getItems()) {
					if (encoder.ipAddressProperty().get().equals(encoderAddress)) {
						encoderAttr = new ConnDeviceAttributes(encoder.deviceNameProperty().get(), encoderAddress, encoder.getMACAddress());
					}
				}
				conn = new VDAConnectionTableDataModel(
						new ConnDeviceAttributes(decoder.deviceNameProperty().get(), decoderAddress, decoder.getMACAddress()),
						encoderAttr, decoder.isAutoConnectEnabled());
				showSelectedAttributes(conn);
			}
			rows.add(conn);
		}
		// setAll runs only when the list differs, so an unchanged refresh does not replace the
		// items. For example, one kept row equals the old one-row list, so nothing is reset.
		if (!rows.equals(connectionTable.getItems())) connectionTable.getItems().setAll(rows);
	}

	/**
	 * Labels both ends of the row with whichever attribute each choice box now shows, such as NAME
	 * or MAC_ADDRESS.
	 */
	private void showSelectedAttributes(VDAConnectionTableDataModel row) {
		row.selectCurrentDecoderAttribute(decoderAttributeChoice.getValue());
		row.selectCurrentEncoderAttribute(encoderAttributeChoice.getValue());
	}

	/*
	 * Runs on a worker thread: finds the encoders or the decoders, reads each one's device info,
	 * and hands what was found to the model on the FX thread.
	 */
	private void runDiscovery(discoveryController dc, boolean fDecoder) {
		String kind = fDecoder ? "decoders" : "encoders";
		dc.clearStatArea(fDecoder);
		dc.addAutoDiscLine("Searching for " + kind + "...", fDecoder);
		// Decoders are found with discoverClientDevices and encoders with discoverHostDevices.
		// null means the search itself failed, which leaves found empty.
		Vector<String> addresses = fDecoder ? VDAIPDiscovery.discoverClientDevices() : VDAIPDiscovery.discoverHostDevices();
		final Vector<Properties> found = new Vector<Properties>();
		if (addresses == null) {
			dc.addAutoDiscLine("The search for " + kind + " failed.", fDecoder);
		}
		else {
			for (String address : addresses) {
				// A cancel stops the loop before the next device, so the devices read so far are
				// still merged.
				if (dc.isCancelRequested()) break;
				VDADriver pVDADriver = VDADriver.getDriverInstance(address, null, null);
				// Each device is logged in to before its info is read.
				pVDADriver.doLogin();
				Properties info = pVDADriver.getDeviceInfo();
				dc.addAutoDiscLine(address + "   MAC: " + info.getProperty(VDADriver.VDA_PARAM_MAC_ADDRESS)
						+ "   Firmware: " + info.getProperty(VDADriver.VDA_PARAM_FIRMWARE_VERSION), fDecoder);
				found.addElement(info);
			}
			dc.addAutoDiscLine(found.size() + " " + kind + " found.", fDecoder);
		}
		// The model and tables are changed on the FX thread, even when found is empty. The tables
		// are refilled and the list saved only when updateDeviceList returns true.
		Platform.runLater(() -> {
			if (model.updateDeviceList(found)) {
				fillDeviceTables();
				saveDeviceList();
			}
		});
		// Called after the merge has been queued, though the merge may not have run yet.
		dc.setCloseCapReady();
	}

	private void renameDevice(VDADeviceTableDataModel row, String name) {
		// The model keys names by MAC address. The row changes and the list is saved only when the
		// model accepts the name.
		if (model.setDeviceName(row.getMACAddress(), name)) {
			row.setDeviceName(name);
			saveDeviceList();
		}
	}

	/*
	 * Rebuilds both tables from the model; the old rows' monitors are stopped first.
	 */
	private void fillDeviceTables() {
		for (VDADeviceTableDataModel row : allDeviceRows()) row.stopStatusMonitoring();
		// false gives the encoder rows and true the decoder rows, matching fDecoder in
		// runDiscovery.
		encoderTable.setItems(model.getDeviceTableData(false));
		decoderTable.setItems(model.getDeviceTableData(true));
	}

	private void saveDeviceList() {
		model.saveDeviceList(new File(AlnoBexModel.DEFAULT_DEVLIST_FILENAME));
	}

	private List<VDADeviceTableDataModel> allDeviceRows() {
		// A copy, so callers may change the tables while going through it.
		List<VDADeviceTableDataModel> rows = new ArrayList<VDADeviceTableDataModel>(encoderTable.getItems());
		rows.addAll(decoderTable.getItems());
		return rows;
	}

	/**
	 * The checked rows in table order, in a new ArrayList so callers can add to it, as
	 * checkedDeviceRows does.
	 */
	private List<VDADeviceTableDataModel> checkedRows(TableView<VDADeviceTableDataModel> table) {
		List<VDADeviceTableDataModel> rows = new ArrayList<VDADeviceTableDataModel>();
		for (VDADeviceTableDataModel row : table.getItems()) {
			if (row.fSelectedProperty().get()) rows.add(row);
		}
		return rows;
	}

	private List<VDADeviceTableDataModel> checkedDeviceRows() {
		List<VDADeviceTableDataModel> rows = checkedRows(encoderTable);
		rows.addAll(checkedRows(decoderTable));
		return rows;
	}

	/**
	 * The highlighted row of the Encoders or the Decoders table; with none, the user is told.
	 */
	private VDADeviceTableDataModel selectedDeviceRow() {
		// The encoder table is read first. Because of the listeners set in initialize, only one of
		// the two tables holds a selection.
		VDADeviceTableDataModel row = encoderTable.getSelectionModel().getSelectedItem();
		if (row == null) row = decoderTable.getSelectionModel().getSelectedItem();
		if (row == null) tellUser("Select a device in the Encoders or the Decoders table first.");
		return row;
	}

	private FXMLLoader openWindow(String fxml, String title) {
		// The FXML file is resolved next to this class. A load failure becomes an
		// UncheckedIOException, so button handlers need no throws clause.
		FXMLLoader loader = new FXMLLoader(alnobexController.class.getResource(fxml));
		try {
			Parent root = loader.load();
			Stage stage = new Stage();
			stage.setTitle(title);
			stage.setScene(new Scene(root));
			// show does not wait, so callers configure the controller after the window is already
			// open.
			stage.show();
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return loader;
	}

	private void tellUser(String message) {
		Alert alert = new Alert(Alert.AlertType.INFORMATION, message);
		// The alert is owned by the main window and shown without waiting, so handlers return at
		// once.
		alert.initOwner(rootPane.getScene().getWindow());
		alert.show();
	}

	private void setStatusLine(final String text) {
		// Can be called from worker threads; the Label change itself runs on the FX thread.
		Platform.runLater(() -> statusLine.setText(text));
	}
}
