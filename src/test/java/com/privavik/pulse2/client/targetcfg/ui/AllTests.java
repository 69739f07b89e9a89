package com.privavik.pulse2.client.targetcfg.ui;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

@RunWith(Suite.class)
@SuiteClasses({ PulseActivatorTest.class })
public class AllTests {
}
