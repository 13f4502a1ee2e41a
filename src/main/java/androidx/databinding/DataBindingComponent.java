package androidx.databinding;

/**
 * What the data-binding compiler generates for this app: the component interface that binding
 * adapters with instance methods would be read from. The app's adapters are all static, so it
 * has no members.
 */
public interface DataBindingComponent {
}
