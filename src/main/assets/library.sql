-- The offline library in its plainest working form; library.sqlite is built from this file:
--   sqlite3 library.sqlite < library.sql && sha256sum library.sqlite | cut -c1-64 > library.sha256
CREATE TABLE entries(id TEXT, locale TEXT, section TEXT, title TEXT, summary TEXT, category TEXT,
  date TEXT, parent TEXT, url TEXT, body TEXT, rank INTEGER, PRIMARY KEY(locale, id));
CREATE TABLE assets(id TEXT PRIMARY KEY, body BLOB);
CREATE TABLE reader_info(locale TEXT, id TEXT, reading_locale TEXT, original_url TEXT, resources TEXT,
  PRIMARY KEY(locale, id));
CREATE TABLE reader_publication(locale TEXT, id TEXT, json TEXT, PRIMARY KEY(locale, id));

INSERT INTO assets VALUES('878d144358748cc026e1d6bd0aa8740db028a5e8aba6894832d2975f870593e3', X'89504e470d0a1a0a0000000d494844520000004000000028010300000074006eaa00000003504c54452456ae45b1a7db0000000d4944415418d363601805f4000001680001d9b615b40000000049454e44ae426082');

INSERT INTO entries VALUES
('/journal/stakeholder-capital/', 'zh', 'journal', '利益相关者资本', '资本如何在员工、客户与社区之间分配。', '治理', '2026-06-01', '',
 'https://reader.example/zh/journal/stakeholder-capital/',
 '<h2 id="overview">概览</h2>
<p>本文讨论利益相关者资本。先看<a href="#method">方法</a>，再读<a href="https://reader.example/zh/papers/governance-model/">论文</a>。</p>
<ul><li>员工</li><li>客户</li><li>社区</li></ul>
<table><tr><th>群体</th><th>份额</th></tr><tr><td>员工</td><td>40%</td></tr><tr><td>社区</td><td>20%</td></tr></table>
<blockquote>资本是一种关系。</blockquote>
<figure><img src="ytf://asset/878d144358748cc026e1d6bd0aa8740db028a5e8aba6894832d2975f870593e3" alt="资本地图"><figcaption>资本地图</figcaption></figure>
<h2 id="method" data-web-anchor="true">方法</h2>
<p>我们访谈了三十家企业。</p>
<figure><img src="https://reader.example/media/figures/capital-flow.jpg" data-source="https://reader.example/media/figures/capital-flow.svg" data-figure-id="capital-flow" alt="资本流向"><figcaption>资本流向</figcaption></figure>
<h2 id="findings" data-web-anchor="true">发现</h2>
<p>共享的资本带来更长久的合作。</p>', 1),
('/papers/governance-model/', 'zh', 'papers', '治理模型', '一个三层治理模型。', '论文', '2026-05-20', '',
 'https://reader.example/zh/papers/governance-model/',
 '<h2 id="model">模型</h2><p>三层治理。</p><figure><img src="ytf://asset/0000000000000000000000000000000000000000000000000000000000000000" alt="缺失的图"></figure>', 1),
('/books/capital-notes/', 'zh', 'books', '资本笔记', '一本关于资本的小书。', '图书', '2026-05-10', '',
 'https://reader.example/zh/books/capital-notes/', '<p>资本笔记</p>', 1),
('/books/capital-notes/1/', 'zh', 'books', '第一章 起点', '从哪里开始。', '图书', '2026-05-10', '/books/capital-notes/',
 'https://reader.example/zh/books/capital-notes/1/', '<h2 id="c1">起点</h2><p>第一章正文。</p>', 1),
('/books/capital-notes/2/', 'zh', 'books', '第二章 道路', '走过的路。', '图书', '2026-05-10', '/books/capital-notes/',
 'https://reader.example/zh/books/capital-notes/2/', '<h2 id="c2">道路</h2><p>第二章正文。</p>', 2),
('/books/capital-notes/3/', 'zh', 'books', '第三章 归处', '回到原点。', '图书', '2026-05-10', '/books/capital-notes/',
 'https://reader.example/zh/books/capital-notes/3/', '<h2 id="c3">归处</h2><p>第三章正文。</p>', 3),
('/blog/spring-trip/', 'zh', 'blog', '春天的旅途', '一次去海边的旅行。', '旅行', '2026-04-18', '',
 'https://reader.example/zh/blog/spring-trip/', '<p>我们在四月去了海边。</p>', 1),
('/blog/reading-slow-books/', 'zh', 'blog', '慢读一本书', '关于慢读的笔记。', '读书 · 笔记', '2026-04-02', '',
 'https://reader.example/zh/blog/reading-slow-books/', '<p>慢读让人安静。</p>', 1),
('/meditation/quiet-mind/', 'zh', 'meditation', '安静的心', '每天十分钟。', '修悟', '2026-03-15', '',
 'https://reader.example/zh/meditation/quiet-mind/', '<p>每天静坐十分钟。</p>', 1),
('/journal/stakeholder-capital/', 'en', 'journal', 'Stakeholder capital', 'How capital is shared between staff, customers and communities.', 'Governance', '2026-06-01', '',
 'https://reader.example/en/journal/stakeholder-capital/',
 '<h2 id="overview">Overview</h2>
<p>This article is about stakeholder capital. See <a href="#method">the method</a> and <a href="https://reader.example/en/papers/governance-model/">the paper</a>.</p>
<ol start="3"><li>Staff</li><li>Customers</li></ol>
<table><caption>Shares</caption><tr><th>Group</th><th>Share</th></tr><tr><td>Staff</td><td>40%</td></tr></table>
<blockquote>Capital is a relationship.</blockquote>
<figure><img src="ytf://asset/878d144358748cc026e1d6bd0aa8740db028a5e8aba6894832d2975f870593e3" alt="Capital map"><figcaption>Capital map</figcaption></figure>
<h2 id="method" data-web-anchor="true">Method</h2>
<p>We interviewed thirty firms.</p>
<figure><img src="https://reader.example/media/figures/capital-flow.jpg" data-source="https://reader.example/media/figures/capital-flow.svg" data-figure-id="capital-flow" alt="Capital flow"><figcaption>Capital flow</figcaption></figure>
<h2 id="findings" data-web-anchor="true">Findings</h2>
<p>Shared capital makes partnerships last.</p>', 1),
('/papers/governance-model/', 'en', 'papers', 'A governance model', 'A three-layer model, read in Chinese.', 'Paper', '2026-05-20', '',
 'https://reader.example/en/papers/governance-model/', '<h2 id="model">模型</h2><p>三层治理。</p>', 1),
('/books/capital-notes/', 'en', 'books', 'Notes on capital', 'A small book about capital.', 'Book', '2026-05-10', '',
 'https://reader.example/en/books/capital-notes/', '<p>Notes on capital</p>', 1),
('/blog/spring-trip/', 'en', 'blog', 'A spring trip', 'A trip to the sea.', 'Travel', '2026-04-18', '',
 'https://reader.example/en/blog/spring-trip/', '<p>We went to the sea in April.</p>', 1),
('/blog/reading-slow-books/', 'en', 'blog', 'Reading slowly', 'Notes on slow reading.', 'Reading · Notes', '2026-04-02', '',
 'https://reader.example/en/blog/reading-slow-books/', '<p>Slow reading brings calm.</p>', 1),
('/meditation/quiet-mind/', 'en', 'meditation', 'A quiet mind', 'Ten minutes a day.', 'Meditation', '2026-03-15', '',
 'https://reader.example/en/meditation/quiet-mind/', '<p>Sit still for ten minutes a day.</p>', 1);

INSERT INTO reader_info VALUES
('zh', '/journal/stakeholder-capital/', 'zh', 'https://reader.example/zh/journal/stakeholder-capital/original/', 'https://reader.example/zh/journal/stakeholder-capital/resources/'),
('en', '/journal/stakeholder-capital/', 'en', 'https://reader.example/en/journal/stakeholder-capital/original/', 'https://reader.example/en/journal/stakeholder-capital/resources/'),
('en', '/papers/governance-model/', 'zh', NULL, NULL);

INSERT INTO reader_publication VALUES
('zh', '/journal/stakeholder-capital/', '{"version": "V1.2",
 "figures": [{"id": "capital-flow",
  "original": {"url": "https://reader.example/media/figures/capital-flow.svg", "mimeType": "image/svg+xml", "bytes": 355, "sha256": "649a4e454e4a833758d353606e35597954169c459cb10805258775437fa84995"},
  "preview": {"url": "https://reader.example/media/figures/capital-flow.jpg", "mimeType": "image/jpeg", "bytes": 2584, "sha256": "97ea5b37ffe74ffbb8a151b9f22b72c93228cb658d8952ab036ad5154a67bff6"}}],
 "attachments": [
  {"kind": "markdown", "url": "https://reader.example/media/attachments/stakeholder-capital-zh.md", "mimeType": "text/markdown", "bytes": 52, "sha256": "2be2f1ba911c6f6ce90cdce3287106b9b9eba7a012afa194c6673d8ef3657fb2", "permissions": {"edit": false, "download": true}, "locale": "zh", "version": "V1.2"},
  {"kind": "drawio", "url": "https://reader.example/media/attachments/capital-flow.drawio", "mimeType": "application/vnd.jgraph.mxfile", "bytes": 119, "sha256": "24092e173bdbe1eeebf8de11767904a9727c01c140419b247789a58bbe75dd00", "permissions": {"edit": true, "download": true}, "locale": "zh", "version": "V1.2", "diagramName": "Capital flow", "pageCount": 3}]}'),
('en', '/journal/stakeholder-capital/', '{"version": "V1.2",
 "figures": [{"id": "capital-flow",
  "original": {"url": "https://reader.example/media/figures/capital-flow.svg", "mimeType": "image/svg+xml", "bytes": 355, "sha256": "649a4e454e4a833758d353606e35597954169c459cb10805258775437fa84995"},
  "preview": {"url": "https://reader.example/media/figures/capital-flow.jpg", "mimeType": "image/jpeg", "bytes": 2584, "sha256": "97ea5b37ffe74ffbb8a151b9f22b72c93228cb658d8952ab036ad5154a67bff6"}}],
 "attachments": [
  {"kind": "markdown", "url": "https://reader.example/media/attachments/stakeholder-capital-en.md", "mimeType": "text/markdown", "bytes": 54, "sha256": "27b05bf9f9ca38961aaaeb9205e5b33bed5f1efce8c314e6d813c1703df4ed50", "permissions": {"edit": false, "download": true}, "locale": "en", "version": "V1.2"},
  {"kind": "drawio", "url": "https://reader.example/media/attachments/capital-flow.drawio", "mimeType": "application/vnd.jgraph.mxfile", "bytes": 119, "sha256": "24092e173bdbe1eeebf8de11767904a9727c01c140419b247789a58bbe75dd00", "permissions": {"edit": true, "download": true}, "locale": "zh", "version": "V1.2", "diagramName": "Capital flow", "pageCount": 3}]}');
