package com.galnono.common.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galnono.common.R;
import com.galnono.common.devices.DevCounter;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTeleInfo;
import com.galnono.common.devices.IHDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;
import standin.Ipx800Host;
import standin.Ipx800v4Host;
import standin.VeraHost;

/**
 * Each connector that "Add a home system" offers, added through its own wizard as a user does
 * against its stand-in host (stubs/standin): its devices show and a command reaches the host.
 */
@RunWith(StandInRunner.class)
public class ConnectorsTest {

	@Before
	public void startHosts() throws Exception {
		StandIns.start();
	}

	@After
	public void stopHosts() {
		StandIns.stop();
	}

	private static List<String> names(List<IHDevice> devices) {
		List<String> names = new ArrayList<String>();
		for (IHDevice d : devices)
			names.add(d.getName());
		return names;
	}

	private static IHDevice named(List<IHDevice> devices, String name) {
		for (IHDevice d : devices)
			if (name.equals(d.getName()))
				return d;
		throw new AssertionError("no device " + name + " in " + names(devices));
	}

	@Test
	public void veraUI5Local() throws Exception {
		VeraHost vera = (VeraHost) StandIns.get("127.0.0.1", 3480);
		ConnectorWizard w = new ConnectorWizard(IHConn_Vera.class);
		// a typo in the account: no box found, Finish does nothing
		w.type(R.id.vera_wiz_login, "dmeo").type(R.id.vera_wiz_password, VeraHost.PASSWORD).next();
		assertEquals("", w.text(R.id.vera_wiz_ip));
		w.next();
		assertFalse(w.wizard.isFinishing());
		w.prev().type(R.id.vera_wiz_login, VeraHost.USER).next();
		assertEquals("127.0.0.1", w.text(R.id.vera_wiz_ip));
		w.next();
		assertTrue(w.wizard.isFinishing());

		List<IHDevice> devices = w.devices("VE_");
		assertTrue(names(devices).containsAll(java.util.Arrays.asList("Living room lamp", "Kitchen light", "Garden temperature")));
		DevSwitch lamp = (DevSwitch) named(devices, "Living room lamp");
		lamp.setStatusFromUI(true);
		ConnectorWizard.settle();
		assertEquals("1", vera.state(3, "Status"));
		((IHConn_VeraBase) lamp.getConnector()).refreshDevicesStatus();
		assertTrue(lamp.getStatus());
	}

	@Test
	public void veraUI5Remote() throws Exception {
		VeraHost vera = (VeraHost) StandIns.get("127.0.0.1", 3480);
		// away from home: no address, through the MiOS forward server
		ConnectorWizard w = new ConnectorWizard(IHConn_Vera.class);
		w.type(R.id.vera_wiz_login, VeraHost.USER).type(R.id.vera_wiz_password, VeraHost.PASSWORD).next();
		w.type(R.id.vera_wiz_ip, "").next();
		assertTrue(w.wizard.isFinishing());
		DevSwitch lamp = (DevSwitch) named(w.devices("VE_"), "Living room lamp");
		assertTrue(((IHConn_VeraBase) lamp.getConnector()).isRemoteImpl());
		lamp.setStatusFromUI(false);
		ConnectorWizard.settle();
		assertEquals("0", vera.state(3, "Status"));
	}

	@Test
	public void veraUI7AndUI6() throws Exception {
		VeraHost vera = (VeraHost) StandIns.get("127.0.0.1", 3480);
		ConnectorWizard w = new ConnectorWizard(IHConn_VeraUI6.class);
		// a wrong password: the auth server refuses, the wizard says so
		w.type(R.id.vera_wiz_login, VeraHost.USER).type(R.id.vera_wiz_password, "dmeo").next();
		assertTrue(ConnectorWizard.dialogText(), ConnectorWizard.dialogText().contains(w.wizard.getString(R.string.error_vera_loginpass)));
		ConnectorWizard.dialogOk();
		w.prev().type(R.id.vera_wiz_password, VeraHost.PASSWORD).next();
		assertEquals("127.0.0.1", w.text(R.id.vera_wiz_ip));
		// away from home: through the relay server
		w.type(R.id.vera_wiz_ip, "").next();
		assertTrue(w.wizard.isFinishing());
		DevSwitch lamp = (DevSwitch) named(w.devices("V6_"), "Living room lamp");
		lamp.setStatusFromUI(true);
		ConnectorWizard.settle();
		assertEquals("1", vera.state(3, "Status"));
	}

	@Test
	public void ipx800V3() throws Exception {
		ConnectorWizard w = new ConnectorWizard(IHConn_IPX800.class);
		// no address: the test of the second page fails and says so
		w.next();
		assertTrue(ConnectorWizard.dialogText().contains(w.wizard.getString(R.string.msg_ipx800connissue, "3.05.00")));
		ConnectorWizard.dialogOk();
		w.prev().type(R.id.ipx800_wiz_ip, "127.0.0.1:8800").next();
		assertTrue(ConnectorWizard.dialogText().contains(w.wizard.getString(R.string.msg_ipx800connok)));
		ConnectorWizard.dialogOk();
		w.next().next();
		assertTrue(w.wizard.isFinishing());
		List<IHDevice> devices = w.devices("X8_");
		assertTrue(names(devices).toString(), devices.size() >= 12);
		DevSwitch relay = (DevSwitch) named(devices, "led2");
		relay.setStatusFromUI(true);
		ConnectorWizard.settle();
		assertTrue(((Ipx800Host) StandIns.get("127.0.0.1", 8800)).relay(2));
	}

	@Test
	public void ipx800V4() throws Exception {
		ConnectorWizard w = new ConnectorWizard(IHConn_IPX800v4.class);
		// no address: the test of the second page fails and says so
		w.next();
		assertTrue(ConnectorWizard.dialogText().contains(w.wizard.getString(R.string.msg_ipx800v4connissue, IHConn_IPX800v4.minimumFirmwareVersion)));
		ConnectorWizard.dialogOk();
		w.prev().type(R.id.ipx800v4_wiz_ip, "127.0.0.1:8804").type(R.id.ipx800v4_wiz_apikey, Ipx800v4Host.KEY).next();
		assertTrue(ConnectorWizard.dialogText().contains(w.wizard.getString(R.string.msg_ipx800v4connok)));
		ConnectorWizard.dialogOk();
		w.next().next();
		assertTrue(w.wizard.isFinishing());
		List<IHDevice> devices = w.devices("X4_");
		assertTrue(names(devices).toString(), devices.size() >= 20);
		DevSwitch relay = (DevSwitch) named(devices, "R3");
		relay.setStatusFromUI(true);
		ConnectorWizard.settle();
		assertTrue(((Ipx800v4Host) StandIns.get("127.0.0.1", 8804)).relay(3));
	}

	@Test
	public void ecoDevices() throws Exception {
		ConnectorWizard w = new ConnectorWizard(IHConn_XEcoDevices.class);
		// no address: the test of the second page fails and says so
		w.next();
		assertTrue(ConnectorWizard.dialogText().contains(w.wizard.getString(R.string.msg_ecodevconnissue, "1.04.60")));
		ConnectorWizard.dialogOk();
		w.prev().type(R.id.ecodev_wiz_ip, "127.0.0.1:8808").next();
		ConnectorWizard.dialogOk();
		// counter 1 counts water
		w.select(R.id.ecodev_wiz_counter1, 1).next().next();
		assertTrue(w.wizard.isFinishing());
		List<IHDevice> devices = w.devices("XE_");
		assertEquals(names(devices).toString(), 3, devices.size());
		DevTeleInfo meter = (DevTeleInfo) named(devices, "TeleInfo 1");
		DevCounter water = (DevCounter) devices.get(2);
		// each reading of the box is read back: the counter goes up
		w.refresh();
		String total = water.getTotal();
		assertEquals("012345678", meter.getHCHC());
		w.refresh();
		assertTrue(total + " then " + water.getTotal(), Long.parseLong(water.getTotal()) > Long.parseLong(total));
	}
}
