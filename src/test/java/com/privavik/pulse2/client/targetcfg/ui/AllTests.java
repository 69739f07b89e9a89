/*
 * Gathers the bundle's in-workbench test classes into one JUnit 4 suite, which runs them in the
 * listed order.
 */
package com.privavik.pulse2.client.targetcfg.ui;

import com.privavik.pulse2.client.targetcfg.dropins.DropinsTest;
import com.privavik.pulse2.client.targetcfg.ui.dialogs.FreelanceTest;
import com.privavik.pulse2.client.targetcfg.ui.jobs.ManageProfileTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

@RunWith(Suite.class)
@SuiteClasses({ PulseActivatorTest.class, StartupTest.class, PulseServicesTest.class, DropinsTest.class,
		FreelanceTest.class, ManageProfileTest.class, LibraryServicesTest.class })
public class AllTests {
}
