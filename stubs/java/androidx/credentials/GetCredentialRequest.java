// Stand-in for androidx.credentials.GetCredentialRequest: the options asked for.
package androidx.credentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GetCredentialRequest {
    private final List<CredentialOption> options;

    private GetCredentialRequest(List<CredentialOption> options) {
        this.options = Collections.unmodifiableList(new ArrayList<>(options));
    }

    public List<CredentialOption> getCredentialOptions() {
        return options;
    }

    public static final class Builder {
        private final List<CredentialOption> options = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption option) {
            options.add(option);
            return this;
        }

        /**
         * Builds even with no options, while the androidx request rejects an empty option list.
         */
        public GetCredentialRequest build() {
            return new GetCredentialRequest(options);
        }
    }
}
