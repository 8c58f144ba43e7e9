/*
 * Runs an action through Launcher.launch in this JVM, keeping the launcher's native output in
 * nativeLog and each log message in logged for loggedLine to match. place copies files into real
 * paths, and removeCreated deletes only the trees place made. Both outputs keep growing across
 * launches of one Host.
 */
package com.syrerio.dsm.server;

import com.syrerio.dsm.host.Launcher;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.eclipse.core.runtime.IStatus;

/**
 * Runs actions through the launcher as the host does, records what they log, and puts stand-in
 * files in place, removing all it created afterwards.
 */
public class Host {
  public final StringWriter nativeLog = new StringWriter();
  public final List<String> logged = new ArrayList<String>();
  /** Records each message logged to a logger it is added to in logged; launch adds it to the root. */
  public final Handler recorder = new Handler() {
    public void publish(LogRecord record) {
      logged.add(record.getMessage());
    }

    public void flush() {
    }

    public void close() {
    }
  };
  private final List<Path> created = new ArrayList<Path>();

  /** Copies source to target, remembering the topmost folder or file that did not exist. */
  public Path place(Path source, Path target) throws IOException {
    Path top = target;
    // Climbs while the parent is missing. For target /a/b/c where only /a exists, top becomes
    // /a/b, the whole new tree to delete later.
    while (!Files.exists(top.getParent())) {
      top = top.getParent();
    }
    // When the target's folder already exists, top is the target itself and is recorded only if
    // the file is new, so an existing file overwritten here is left in place.
    if (!Files.exists(top)) {
      created.add(top);
    }
    Files.createDirectories(target.getParent());
    return Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
  }

  public void removeCreated() throws IOException {
    for (Path top : created) {
      if (Files.exists(top)) {
        try (Stream<Path> tree = Files.walk(top)) {
          // Reverse order lists children before their parents, so each folder is empty when it is
          // deleted.
          for (Path path : tree.sorted(Comparator.reverseOrder()).toList()) {
            Files.delete(path);
          }
        }
      }
    }
    created.clear();
  }

  public IStatus launch(String... args) throws Exception {
    Logger root = Logger.getLogger("");
    root.addHandler(recorder);
    try {
      return Launcher.launch(args, new PrintWriter(nativeLog));
    } finally {
      // Removed in finally so the recorder never stays on the root logger after a launch, even one
      // that throws.
      root.removeHandler(recorder);
    }
  }

  public boolean loggedLine(String regex) {
    // matches needs the whole message to match, hence the leading .* callers pass.
    return logged.stream().anyMatch(line -> line.matches(regex));
  }
}
