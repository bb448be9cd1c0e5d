import com.ibm.ta.prompt.PromptLibraryHelper;
import com.ibm.ta.prompt.model.AssistanceObject;
import com.ibm.ta.prompt.model.PromptLibrary;
import com.ibm.ta.prompt.model.Step;

/** Loads the packaged prompt library and prints the first step for the rule id given. */
public class FindAssistance {
	public static void main(String[] args) {
		PromptLibrary lib = PromptLibraryHelper.get();
		AssistanceObject ao = lib.findAssistanceObject(args[0], args[0], null, true);
		Step step = ao.getSteps().get(0);
		System.out.println(step.getBody());
		System.out.println(step.getPromptText());
	}
}
