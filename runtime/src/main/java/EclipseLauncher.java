// Launches Equinox like `java -jar org.eclipse.osgi.jar ARGS`, but stops the framework when the application
// returns and exits with the application's Integer result (1 when it failed) (EclipseStarter.main forces osgi.noShutdown=true, so
// the JVM would stay up). Run by run.sh in source-file mode: java -cp org.eclipse.osgi-*.jar EclipseLauncher.java ARGS
public class EclipseLauncher {
	public static void main(String[] args) throws Exception {
		Object result = org.eclipse.core.runtime.adaptor.EclipseStarter.run(args, null);
		System.exit(result instanceof Integer ? (Integer) result : 1);
	}
}
