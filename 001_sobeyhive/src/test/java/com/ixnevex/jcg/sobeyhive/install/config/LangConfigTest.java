package com.ixnevex.jcg.sobeyhive.install.config;

import static org.junit.Assert.assertEquals;

import com.ixnevex.jcg.sobeyhive.deployactor.Deployactor;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.junit.After;
import org.junit.Test;

public class LangConfigTest {

	final String language = SysConfig.getConf().getProperty(SysConfig.LANGUAGE_KEY);

	@After
	public void restoreLanguage() {
		SysConfig.getConf().setProperty(SysConfig.LANGUAGE_KEY, language);
	}

	/** Deployactor 的命令行选项说明按 install.language 取 language_config.json 中的中文或英文 */
	@Test
	public void deployactorOptionsFollowLanguage() throws IOException {
		SysConfig.getConf().setProperty(SysConfig.LANGUAGE_KEY, "en");
		CommandLine cmd = Deployactor.buildCommandline(new String[] { "-d", "-node", "-del", "node2" });
		assertEquals("Debug run, with more sleeps and waits", description(cmd, "d"));
		// 代码5在资源中是另一条消息：文本不符时仍用中文
		assertEquals("node命令参数 移除主机,可以多主机", description(cmd, "del"));

		SysConfig.getConf().setProperty(SysConfig.LANGUAGE_KEY, "cn");
		cmd = Deployactor.buildCommandline(new String[] { "-d", "-start" });
		assertEquals("调试运行，更多休眠和等待", description(cmd, "d"));
	}

	static String description(CommandLine cmd, String opt) {
		for (org.apache.commons.cli.Option o : cmd.getOptions()) {
			if (o.getOpt().equals(opt)) {
				return o.getDescription();
			}
		}
		return null;
	}
}
