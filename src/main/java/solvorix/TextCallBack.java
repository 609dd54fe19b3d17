package solvorix;

/**
 * Receives the progress and result notices of a load: "calculating...", "parsing file, line N",
 * "success", or the error text (null after a successful load).
 */
public interface TextCallBack {
	void notify(String text);
}
