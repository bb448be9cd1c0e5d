// The page of the Modernize to Liberty and Upgrade Java version views. The view inlines this file
// into its page and talks to it: the page calls the view's functions (window.handleXxx), and the
// view sends JSON messages as 'message' events whose type selects what the page shows.

const state = {
  page: 'loading',
  projectname: '',
  importDisabled: false,
  unauthorized: false,
  trialExpired: false,
  trialDays: null,
  jdk: null,
  busy: null,
  notice: null,
  servers: { source: [], target: [] },
  javas: { source: [], target: [] },
  selected: { sourceServer: 'was90', sourceJava: null, targetServer: 'openLiberty', targetJava: null },
  files: [],
  issues: null,
  dependencies: [],
  wcaProvider: false
};

// The Upgrade view registers no import function.
const isModernize = () => typeof window.handleImportMigrationClick === 'function';

function call(name, ...args) {
  if (typeof window[name] === 'function') {
    window[name](...args);
  }
}

function escape(text) {
  return String(text == null ? '' : text).replace(/[&<>"']/g, c => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;' }[c]));
}

function decodeBase64(text) {
  const bytes = Uint8Array.from(atob(text), c => c.charCodeAt(0));
  return new TextDecoder('utf-8').decode(bytes);
}

const locked = () => state.unauthorized || state.trialExpired;

function button(action, label, options = {}) {
  const disabled = options.disabled || (options.locked && locked()) || (state.busy && !options.free);
  return `<button class="amadt-button${options.secondary ? ' secondary' : ''}" data-action="${action}"` +
    `${options.arg !== undefined ? ` data-arg="${escape(options.arg)}"` : ''}${disabled ? ' disabled' : ''}>${escape(label)}</button>`;
}

// ----- Messages from the view -----

// What several messages share: an error notice, the target Java list, the end of a fix or build.
const showError = m => { state.busy = null; state.notice = { error: true, text: m.error }; };
const targetJavas = m => {
  state.javas.target = m.targetversions || [];
  state.selected.targetJava = pick(state.javas.target, state.selected.targetJava);
};
const ended = m => {
  state.busy = null;
  if (m.status) state.notice = { error: m.status !== 'success', text: m.message };
};

const handlers = {
  'welcome': () => { state.page = 'welcome'; },
  'upgrade.projectNotSelected': () => { state.page = 'welcome'; },
  'scanning': () => { state.page = 'loading'; },
  'import': m => { state.page = 'import'; state.projectname = m.projectname || state.projectname; state.busy = null; },
  'import_next': m => { state.page = 'loading'; state.projectname = m.projectname || state.projectname; },
  'buttonState': m => { if (m.buttonType === 'import') state.importDisabled = !!m.disabled; },
  'pre_app_scan_props': m => {
    state.page = 'scanprops';
    state.servers.source = m.sourceservers || [];
    state.servers.target = m.targetservers || [];
    state.selected.sourceServer = pick(state.servers.source, state.selected.sourceServer);
    state.selected.targetServer = pick(state.servers.target, state.selected.targetServer);
    call('handleSourceServerLevelChange', state.selected.sourceServer);
  },
  'pre_app_scan_props_jsource': m => {
    state.javas.source = m.sourceversions || [];
    state.selected.sourceJava = pick(state.javas.source, state.selected.sourceJava || 'ibm8');
    call('handleGetTargetJavaVersions', state.selected.sourceJava);
  },
  'pre_app_scan_props_jtarget': targetJavas,
  'pre_app_scan_props_error': showError,
  'javasources': m => {
    state.page = 'javaselect';
    state.busy = null;
    state.projectname = m.projectname || state.projectname;
    state.javas.source = m.sourceversions || [];
    state.javas.target = [];
    state.selected.sourceJava = pick(state.javas.source, state.selected.sourceJava || 'ibm8');
    call('handleUpgradeSourceSelected', state.selected.sourceJava);
  },
  'javatargets': targetJavas,
  'upgrade.scanError': showError,
  'files': m => { state.page = 'files'; state.busy = null; state.files = m.bundlefiles || []; },
  'addstart': () => { state.busy = 'add'; },
  'addend': () => { state.busy = null; },
  'migration_bundle_error': showError,
  'issues': m => showIssues(m, m.wcaProvider),
  'issues_data_only': m => showIssues(m, state.wcaProvider),
  'dependencies': m => { state.dependencies = m.dependencies || []; state.wcaProvider = !!m.wcaProvider; },
  'fixstart': () => { state.busy = 'fix'; },
  'fixend': ended,
  'buildstart': () => { state.busy = 'refresh'; },
  'buildend': ended,
  'jdkwarning': m => { state.jdk = { error: false, name: m.jdkName }; },
  'jdkerror': () => { state.jdk = { error: true }; },
  'resetJDKErrorWarningMessages': () => { state.jdk = null; },
  'trial_expiration': m => { state.trialDays = m.trial_expiration; },
  'trial_expiration_reset': () => { state.trialDays = null; },
  'trial_expired': () => { state.trialExpired = true; },
  'unauthorized': () => { state.unauthorized = true; },
  'unauthorized_reset': () => { state.unauthorized = false; state.trialExpired = false; }
};

// The id of the option to select: the one given when the list has it, else the first.
function pick(list, id) {
  if (list.some(o => o.id === id)) return id;
  return list.length ? list[0].id : null;
}

function showIssues(m, wcaProvider) {
  state.page = 'issues';
  state.busy = null;
  state.wcaProvider = !!wcaProvider;
  state.projectname = m.projectname || state.projectname;
  let report = { rules: [] };
  try {
    report = JSON.parse(decodeBase64(m.payload || ''));
  } catch (e) {
    state.notice = { error: true, text: 'The analysis report could not be read.' };
  }
  state.issues = {
    time: m.issuestime,
    type: m.application_type,
    sourceServer: m.source_server_text,
    targetServer: m.target_server_text,
    sourceJava: m.source_java_text,
    targetJava: m.target_java_text,
    rules: report.rules || []
  };
}

window.addEventListener('message', event => {
  let message;
  try {
    message = typeof event.data === 'string' ? JSON.parse(event.data) : event.data;
  } catch (e) {
    return;
  }
  const handler = handlers[message && message.type];
  if (handler) {
    handler(message);
    render();
  }
});

// ----- Pages -----

function banners() {
  let html = '';
  if (state.unauthorized || state.trialExpired) {
    html += `<div class="amadt-banner error" role="alert">${state.trialExpired
      ? 'Your trial licence has expired.' : 'You are not authorized to use the application modernization tools.'}
      Analysis and fixes are disabled. <a href="#" data-action="licence">Manage licence</a></div>`;
  }
  if (state.trialDays !== null) {
    html += `<div class="amadt-banner info">Trial licence: ${escape(state.trialDays)} days left.</div>`;
  }
  if (state.jdk) {
    html += state.jdk.error
      ? '<div class="amadt-banner error">No JDK of the target Java version is configured: Fix all will fail. Add one under Preferences &gt; Java &gt; Installed JREs.</div>'
      : `<div class="amadt-banner warning">The fixes will run on ${escape(state.jdk.name)}, a newer JDK than the target Java version.</div>`;
  }
  if (state.notice) {
    html += `<div class="amadt-banner ${state.notice.error ? 'error' : 'info'}" data-action="dismiss">${escape(state.notice.text)}</div>`;
  }
  return html;
}

function select(name, options, selected) {
  return `<select data-select="${name}"${state.busy ? ' disabled' : ''}>` + options.map(o =>
    `<option value="${escape(o.id)}"${o.id === selected ? ' selected' : ''}>${escape(o.displayText || o.id)}</option>`).join('') + '</select>';
}

const text = (list, id) => (list.find(o => o.id === id) || { displayText: id || '' }).displayText || id;

const pages = {
  loading: () => '<div class="amadt-loading"><div class="amadt-spinner"></div><p>Working on the project...</p></div>',

  welcome: () => `<h1>${isModernize() ? 'Modernize to Liberty' : 'Upgrade Java version'}</h1>
    <p>Select a Maven project in the Project Explorer, then open this view from its context menu
    (Application Modernization).</p>`,

  import: () => `<h1>Modernize ${escape(state.projectname)} to Liberty</h1>
    <p>Import the migration plan made for the application, or analyze the application without one.</p>
    <div class="amadt-actions">
      ${button('import', 'Import migration plan (.zip)', { disabled: state.importDisabled })}
      ${button('scanprops', 'Analyze without a plan', { locked: true, secondary: true })}
      ${button('licence', 'Manage licence', { secondary: true, free: true })}
    </div>`,

  scanprops: () => `<h1>Analyze ${escape(state.projectname)}</h1>
    <div class="amadt-form">
      <label>Source application server ${select('sourceServer', state.servers.source, state.selected.sourceServer)}</label>
      <label>Source Java version ${select('sourceJava', state.javas.source, state.selected.sourceJava)}</label>
      <label>Target application server ${select('targetServer', state.servers.target, state.selected.targetServer)}</label>
      <label>Target Java version ${select('targetJava', state.javas.target, state.selected.targetJava)}</label>
    </div>
    <div class="amadt-actions">
      ${button('analyze', state.busy ? 'Analyzing...' : 'Analyze', { locked: true, disabled: !state.selected.targetJava })}
      ${button('buildAnalyze', 'Build and analyze', { locked: true, secondary: true, disabled: !state.selected.targetJava })}
    </div>`,

  javaselect: () => `<h1>Upgrade the Java version of ${escape(state.projectname)}</h1>
    <div class="amadt-form">
      <label>Source Java version ${select('sourceJava', state.javas.source, state.selected.sourceJava)}</label>
      <label>Target Java version ${select('targetJava', state.javas.target, state.selected.targetJava)}</label>
    </div>
    <div class="amadt-actions">
      ${button('analyze', state.busy ? 'Analyzing...' : 'Analyze', { locked: true, disabled: !state.selected.targetJava })}
      ${button('buildAnalyze', 'Build and analyze', { locked: true, secondary: true, disabled: !state.selected.targetJava })}
      ${button('licence', 'Manage licence', { secondary: true, free: true })}
    </div>`,

  files: () => `<h1>Configuration files of the migration plan</h1>
    <p>Add the files the migration plan made for ${escape(state.projectname)} to the project.</p>
    <table class="amadt-table"><tbody>${state.files.map(f => `<tr>
      <td><input type="checkbox" data-file="${escape(f.name)}" checked${state.busy ? ' disabled' : ''}></td>
      <td>${escape(f.name)}${f.added ? ' <span class="amadt-tag">added</span>' : ''}
        ${f.hasExistingFile ? (f.existingFileIsIdentical ? '<span class="amadt-tag">same as in the project</span>' : '<span class="amadt-tag">differs from the project</span>') : ''}</td>
      <td>${button('openFile', 'Open', { arg: f.name, secondary: true })}
        ${f.hasExistingFile && !f.existingFileIsIdentical ? button('compareFile', 'Compare', { arg: f.name, secondary: true }) : ''}
        ${f.hasExistingFile ? button('replaceFile', 'Replace', { arg: f.name, secondary: true }) : ''}</td></tr>`).join('')}
    </tbody></table>
    <div class="amadt-actions">${button('addFiles', state.busy === 'add' ? 'Adding...' : 'Add to project')}</div>`,

  issues: () => {
    const issues = state.issues;
    const hasRecipe = issues.rules.some(r => r.recipe);
    const levels = isModernize()
      ? `${escape(issues.sourceServer)} &rarr; ${escape(issues.targetServer)}, Java ${escape(issues.sourceJava)} &rarr; ${escape(issues.targetJava)}`
      : `Java ${escape(issues.sourceJava)} &rarr; ${escape(issues.targetJava)}`;
    return `<h1>Issues of ${escape(state.projectname)}</h1>
      <p class="amadt-meta">${levels}${issues.type ? ` &middot; ${escape(issues.type)}` : ''} &middot; analyzed ${escape(issues.time)}</p>
      <div class="amadt-actions">
        ${hasRecipe ? button('fixAll', state.busy === 'fix' ? 'Fixing...' : 'Fix all', { locked: true }) : ''}
        ${button('rebuild', state.busy === 'rebuild' ? 'Rebuilding...' : 'Rebuild and refresh', { locked: true, secondary: true })}
        ${button('refresh', state.busy === 'refresh' ? 'Refreshing...' : 'Refresh issues', { locked: true, secondary: true })}
        ${state.wcaProvider ? button('chat', 'Start chat', { secondary: true }) : ''}
      </div>
      <p class="amadt-links">Reports:
        <a href="#" data-action="report" data-arg="analysis">analysis</a>,
        <a href="#" data-action="report" data-arg="inventory">inventory</a>,
        <a href="#" data-action="report" data-arg="technology">technology</a>
        &middot; <a href="#" data-action="${isModernize() ? 'scanprops' : 'newAnalysis'}">new analysis</a>
        ${isModernize() ? ' &middot; <a href="#" data-action="import">import a migration plan</a>' : ''}</p>
      ${issues.rules.length === 0 ? '<p>No issues were found.</p>' : issues.rules.map(rule).join('')}
      ${state.dependencies.length ? `<h2>Dependencies</h2><p>Add these libraries to <code>src/main/liberty/lib</code>:</p>
        <ul>${state.dependencies.map(d => `<li>${escape(d)}</li>`).join('')}</ul>` : ''}`;
  }
};

// The source file of a class of the application itself, relative to the project.
function sourceFile(result) {
  if (!result.className || (result.fileName || '').split('!/').length > 2) return null;
  return 'src/main/java/' + result.className.replace(/\$.*$/, '').replace(/\./g, '/') + '.java';
}

function rule(r, index) {
  const results = r.results || [];
  const steps = (r.assistance && r.assistance.steps) || [];
  return `<section class="amadt-rule">
    <h2><span class="amadt-severity ${escape(r.severity)}">${escape(r.severity || '')}</span> ${escape(r.title || r.ruleId)}</h2>
    <p class="amadt-meta">${escape(r.ruleId)} &middot; ${escape(r.occurrences != null ? r.occurrences : results.length)} occurrences
      ${r.recipe ? ' &middot; fixed by Fix all' : ''}
      ${r.ruleHelpEncoded ? ` &middot; <a href="#" data-action="help" data-arg="${index}">details</a>` : ''}</p>
    <ul>${results.map(res => {
      const file = sourceFile(res);
      const matches = (res.details || []).map(d => escape(d.match || d.reference)).join(', ');
      return `<li>${file ? `<a href="#" data-action="fileLink" data-arg="${escape(file)}">${escape(file)}</a>` : escape(res.fileName)}
        ${matches ? `<span class="amadt-match">${matches}</span>` : ''}</li>`;
    }).join('')}</ul>
    ${state.wcaProvider ? steps.filter(s => s.promptText).map((s, i) =>
      `<p>${escape(s.header ? s.header + ': ' : '')}${escape(s.body)}</p>` +
      button('assistedFix', s.promptDescription || 'Assisted fix', { arg: `${index}:${i}`, secondary: true })).join('') : ''}
  </section>`;
}

function render() {
  const root = document.getElementById('root');
  if (!root) return;
  root.innerHTML = `<div id="page-wrapper-theme" class="amadt-page">${banners()}${(pages[state.page] || pages.loading)()}</div>`;
  document.getElementById('page-wrapper-theme').onclick = window.handleThemeChange;
}

// ----- Actions -----

function levels() {
  const s = state.selected;
  const args = [s.sourceJava, text(state.javas.source, s.sourceJava), s.targetJava, text(state.javas.target, s.targetJava)];
  return isModernize() ? args.concat([s.sourceServer, text(state.servers.source, s.sourceServer),
    s.targetServer, text(state.servers.target, s.targetServer)]) : args;
}

const actions = {
  licence: () => call('handleManageLicenseKeyClick'),
  import: () => call('handleImportMigrationClick'),
  scanprops: () => call('handleScanProps'),
  newAnalysis: () => call('handleScanForJavaVersions'),
  analyze: () => {
    state.busy = 'analyze';
    call(isModernize() ? 'handleAnalyzeClickModernize' : 'handleAnalyzeClickUpgrade', ...levels());
  },
  buildAnalyze: () => {
    state.busy = 'analyze';
    call(isModernize() ? 'handleBuildAndAnalyzeClickModernize' : 'handleBuildAndAnalyzeClickUpgrade', ...levels());
  },
  openFile: name => call('handleFileClick', name),
  compareFile: name => call('handleCompareFileClick', name),
  replaceFile: name => call('handleReplaceFileClick', name),
  addFiles: () => {
    const checked = name => [...document.querySelectorAll('input[data-file]')].some(c => c.dataset.file === name && c.checked);
    call('handleAddFilesToProjectClick', checked('server.xml'), checked('Containerfile'));
  },
  fixAll: () => { state.busy = 'fix'; call('handleFixAllClick'); },
  rebuild: () => { state.busy = 'rebuild'; call('handleRebuildAndRefreshClick'); },
  refresh: () => { state.busy = 'refresh'; call('handleRefreshIssueListClick'); },
  chat: () => call('handleStartChatClick'),
  report: kind => call('handleViewReportLinkClick', kind),
  fileLink: path => call('handleFileLinkClick', path),
  help: index => {
    const r = state.issues.rules[Number(index)];
    call('handleHTMLSnippet', decodeBase64(r.ruleHelpEncoded), r.title || r.ruleId);
  },
  assistedFix: arg => {
    const [ruleIndex, stepIndex] = arg.split(':').map(Number);
    const r = state.issues.rules[ruleIndex];
    const step = r.assistance.steps.filter(s => s.promptText)[stepIndex];
    call('handleAssistedFixBtnClick', r.ruleId, step.promptText, step.promptDescription || '');
  },
  dismiss: () => {}
};

document.addEventListener('click', event => {
  const target = event.target.closest('[data-action]');
  if (!target || target.disabled) return;
  event.preventDefault();
  const action = actions[target.dataset.action];
  if (action) {
    // A notice belongs to the action that raised it: the next one the user starts removes it.
    state.notice = null;
    action(target.dataset.arg);
    render();
  }
});

document.addEventListener('change', event => {
  const name = event.target.dataset && event.target.dataset.select;
  if (!name) return;
  state.selected[name] = event.target.value;
  if (name === 'sourceServer') call('handleSourceServerLevelChange', event.target.value);
  if (name === 'sourceJava') call(isModernize() ? 'handleGetTargetJavaVersions' : 'handleUpgradeSourceSelected', event.target.value);
  render();
});

// ----- Theme -----

// The view sets data-carbon-theme on <html> and the colour variables in #themeCSSVars.
window.handleThemeChange = function () {
  const dark = document.documentElement.getAttribute('data-carbon-theme') === 'g90';
  const root = document.getElementById('root');
  if (root) root.className = dark ? 'dark-theme' : 'light-theme';
};
new MutationObserver(window.handleThemeChange).observe(document.documentElement, { attributes: true, attributeFilter: ['data-carbon-theme'] });

window.addEventListener('load', () => { window.handleThemeChange(); render(); });
render();
