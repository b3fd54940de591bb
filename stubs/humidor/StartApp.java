/*
 * The start of the app under Robolectric, its host here, on the phone stand-in with the humidor
 * stand-in in range. The user's steps come from the property "steps", separated by commas: a view
 * id name to tap, "id=text" to type into a field, or a pause in seconds. The screen is printed
 * after the launch and after each step. Run it with: mvn test -Dtest=StartApp -Dsteps=...
 */
package humidor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Phone phone = new Phone();
        Humidor.placeInRange();
        phone.launch();
        System.out.println("\n" + phone.describe());
        for (String step : System.getProperty("steps", "").split(",")) {
            if (!step.isBlank()) {
                phone.step(step.trim());
                System.out.println("\n> " + step.trim() + "\n" + phone.describe());
            }
        }
    }
}
