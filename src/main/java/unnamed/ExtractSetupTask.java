/*
 * Runnable that, when reset is set, first calls bfApp.deleteFilesAccess with fileConfig. It then
 * extracts the archive at setupFilePath into location and, only if forwardExtractResource reports
 * success, overwrites fileConfig with location followed by a newline. A failed write is only
 * printed, so the extracted files stay but no location is recorded.
 */
package unnamed;

import com.prilatia.brainfriend.mobile.android.bfApp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Extracts the setup archive into the install location, then records that location as the first
 * line of config.ini, which the launcher reads on later starts.
 */
public class ExtractSetupTask implements Runnable {

	private final bfApp app;
	private final String setupFilePath;
	private final String location;
	private final boolean reset;
	private final File fileConfig;

	public ExtractSetupTask(bfApp app, String setupFilePath, String location, boolean reset, File fileConfig) {
		this.app = app;
		this.setupFilePath = setupFilePath;
		this.location = location;
		this.reset = reset;
		this.fileConfig = fileConfig;
	}

	@Override
	public void run() {
		if (reset)
			bfApp.deleteFilesAccess(app, fileConfig, true);
		if (bfApp.forwardExtractResource(app, setupFilePath, location)) {
			try (FileWriter writer = new FileWriter(fileConfig)) {
				writer.write(location + "\n");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
