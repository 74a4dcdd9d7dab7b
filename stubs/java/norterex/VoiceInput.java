// Stand-in for NorteRex's voice input: the microphone device, its recogniser and the indicator that shows it
// listening. No microphone is known here, so voice input never starts and the indicator stays hidden.
package norterex;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

final class VoiceInput {
	static final String OFF = "off";

	VoiceInput(AppContext context, Supplier contextSupplier, ProgressListener progressListener, Composite parent,
			MicIndicator indicator, Consumer<String> onText, Runnable onStateChanged, Supplier<String> runLabel,
			BooleanSupplier disposed) {
	}

	String getVoiceState() {
		return OFF;
	}

	void update(Object config, Object context) {
	}

	void onAgentChanged() {
	}

	void reset() {
	}

	void dispose() {
	}
}

final class MicIndicator {
	private final Label label;

	MicIndicator(Composite parent, String text) {
		label = new Label(parent, SWT.NONE);
		label.setText(text);
		label.setVisible(false);
	}

	Label getControl() {
		return label;
	}

	void applyState(WidgetState state) {
		state.apply(label);
	}
}
