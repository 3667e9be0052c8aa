/*
 * Builds tokenizers that split a whole text, or a stream read to its end as UTF-8, on a literal
 * delimiter, keeping the non-empty pieces in order; the factory's token preprocessor is handed to
 * each tokenizer as it is created.
 */
package oracle.pgx.mllib.customutils.dl4j;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.deeplearning4j.text.tokenization.tokenizer.TokenPreProcess;
import org.deeplearning4j.text.tokenization.tokenizer.Tokenizer;
import org.deeplearning4j.text.tokenization.tokenizerfactory.TokenizerFactory;

/**
 * Makes tokenizers that split a text on a literal delimiter, and drop empty tokens.
 */
public class CustomTokenizerFactory implements TokenizerFactory {
    private final String delimiter;
    private TokenPreProcess tokenPreProcess;

    public CustomTokenizerFactory(String delimiter) {
        this.delimiter = delimiter;
    }

    @Override
    public Tokenizer create(String toTokenize) {
        // Pattern.quote makes the delimiter literal, so a delimiter such as "|" is not read as a
        // regex. Example with "|": "a||b|" splits to [a, , b], since split drops trailing empty
        // pieces, and the filter leaves [a, b]; an empty text gives no tokens.
        Tokenizer tokenizer = new DelimiterTokenizer(Arrays.stream(toTokenize.split(Pattern.quote(delimiter)))
                .filter(token -> !token.isEmpty())
                .collect(Collectors.toList()));
        // Passes the preprocessor set at this moment; setting another on the factory later does
        // not change tokenizers already made.
        tokenizer.setTokenPreProcessor(tokenPreProcess);
        return tokenizer;
    }

    @Override
    public Tokenizer create(InputStream toTokenize) {
        try {
            // The stream is read fully but not closed here.
            return create(new String(toTokenize.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void setTokenPreProcessor(TokenPreProcess preProcessor) {
        this.tokenPreProcess = preProcessor;
    }

    @Override
    public TokenPreProcess getTokenPreProcessor() {
        return tokenPreProcess;
    }

    private static final class DelimiterTokenizer implements Tokenizer {
        private final List<String> tokens;
        private TokenPreProcess tokenPreProcess;
        private int next;

        DelimiterTokenizer(List<String> tokens) {
            this.tokens = tokens;
        }

        @Override
        public boolean hasMoreTokens() {
            return next < tokens.size();
        }

        /**
         * Counts all tokens, including those already returned by nextToken.
         */
        @Override
        public int countTokens() {
            return tokens.size();
        }

        @Override
        public String nextToken() {
            String token = tokens.get(next++);
            return tokenPreProcess == null ? token : tokenPreProcess.preProcess(token);
        }

        /**
         * Drains from the current position, so tokens already taken by nextToken are left out and
         * a second call returns an empty list.
         */
        @Override
        public List<String> getTokens() {
            List<String> result = new ArrayList<>();
            while (hasMoreTokens()) {
                result.add(nextToken());
            }
            return result;
        }

        @Override
        public void setTokenPreProcessor(TokenPreProcess tokenPreProcess) {
            this.tokenPreProcess = tokenPreProcess;
        }
    }
}
