/*
 * Adapts ValueLoader to the ValueReader interface: the source is adapted, then loaded as the
 * binding's type. A GitCommandException goes to the error handler first, then is rethrown wrapped
 * in IOException.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

class ReadAdapter implements ValueReader {
  final ValueLoader owner;
  final ValueBinding converter;
  final ErrorHandler errorHandler;

  ReadAdapter(ValueLoader owner, ValueBinding converter, ErrorHandler errorHandler) {
    this.owner = owner;
    this.converter = converter;
    this.errorHandler = errorHandler;
  }

  @Override
  public Object read(@NotNull ReadSource source) throws IOException {
    try {
      return ValueLoader.load(this.owner, this.converter.type, SourceAdapters.adapt(source));
    } catch (GitCommandException ex) {
      this.errorHandler.handle(ex);
      // The handler runs before the rethrow, so callers still see the failure after it was
      // handled.
      throw new IOException(ex);
    }
  }
}
