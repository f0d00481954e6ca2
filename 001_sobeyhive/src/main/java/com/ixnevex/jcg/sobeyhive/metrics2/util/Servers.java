/*
 * Turns a string of server specs into socket addresses, each using the given default port; a null
 * string yields a single localhost address on that port.
 */
package com.ixnevex.jcg.sobeyhive.metrics2.util;

import com.google.common.collect.Lists;
import com.ixnevex.jcg.sobeyhive.classification.InterfaceAudience;
import com.ixnevex.jcg.sobeyhive.classification.InterfaceStability;
import com.ixnevex.jcg.sobeyhive.install.util.NetUtils;

import java.net.InetSocketAddress;
import java.util.List;

@InterfaceAudience.Public
@InterfaceStability.Evolving
public class Servers {
	private Servers() {
	}

	public static List<InetSocketAddress> parse(String specs, int defaultPort) {
		List<InetSocketAddress> result = Lists.newArrayList();
		if (specs == null) {
			result.add(new InetSocketAddress("localhost", defaultPort));
		} else {
			// Any run of spaces or commas separates entries, so "h1:1, h2" gives two entries, each
			// passed with defaultPort to NetUtils.createSocketAddr.
			String[] specStrings = specs.split("[ ,]+");
			for (String specString : specStrings) {
				result.add(NetUtils.createSocketAddr(specString, defaultPort));
			}
		}
		return result;
	}
}
